/*
 * A form annotation subtype with no extra members; a stamp's form stream comes from its normal
 * appearance.
 */
package com.solvalio.core.annotations.model;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A rubber stamp; flattened like a form annotation.
 */
public class StampAnnotation extends FormAnnotation {
	StampAnnotation(PdfDictionary dict, double mediaTop) {
		super(dict, mediaTop);
	}
}
