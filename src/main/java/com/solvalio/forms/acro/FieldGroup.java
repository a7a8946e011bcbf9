/*
 * A form field whose Kids hold other fields; it adds nothing to FormField.
 */
package com.solvalio.forms.acro;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A non-terminal field: its Kids are fields.
 */
public class FieldGroup extends FormField {
	FieldGroup(AcroForm owner, FormField parent, PdfDictionary dict) {
		super(owner, parent, dict);
	}
}
