/*
 * An annotation subtype with no members of its own; the constructor passes the dictionary and
 * media top straight to the base class.
 */
package com.solvalio.core.annotations.model;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * An annotation without an appearance of its own; it is neither painted nor removed with markup.
 */
public class OtherAnnotation extends Annotation {
	OtherAnnotation(PdfDictionary dict, double mediaTop) {
		super(dict, mediaTop);
	}
}
