/*
 * A widget subtype with no state or behaviour of its own; the dictionary and field go straight to
 * the widget constructor.
 */
package com.solvalio.core.annotations.model;

import com.solvalio.forms.acro.FormField;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A widget whose Invisible flag is set.
 */
public class InvisibleAnnotation extends WidgetAnnotation {
	public InvisibleAnnotation(PdfDictionary dict, FormField field) {
		super(dict, field);
	}
}
