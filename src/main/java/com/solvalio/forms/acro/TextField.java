/*
 * Exposes a text field's value as a string through FormField's string value, and sets text as the
 * field's value.
 */
package com.solvalio.forms.acro;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A text field (FT Tx).
 */
public class TextField extends FormField {
	TextField(AcroForm owner, FormField parent, PdfDictionary dict) {
		super(owner, parent, dict);
	}

	/**
	 * The value as text, or null.
	 */
	public String getValueText() {
		return getValueString();
	}

	public void setText(String text) throws PdfException {
		setValue(text);
	}
}
