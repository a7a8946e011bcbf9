/*
 * Fetches an annotation's normal appearance stream as the form that gets flattened into the page;
 * stamps get the same behaviour by extending this class.
 */
package com.solvalio.core.annotations.model;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;

/**
 * An annotation whose appearance is a form XObject that can be flattened into the page.
 */
public class FormAnnotation extends Annotation {
	FormAnnotation(PdfDictionary dict, double mediaTop) {
		super(dict, mediaTop);
	}

	public PdfStream getFormStream() throws PdfException {
		return getNormalAppearance();
	}
}
