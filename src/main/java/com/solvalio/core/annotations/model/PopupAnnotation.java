/*
 * An annotation subtype that adds nothing to the base; both constructor arguments pass through
 * unchanged.
 */
package com.solvalio.core.annotations.model;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * The popup window of a markup annotation.
 */
public class PopupAnnotation extends Annotation {
	PopupAnnotation(PdfDictionary dict, double mediaTop) {
		super(dict, mediaTop);
	}
}
