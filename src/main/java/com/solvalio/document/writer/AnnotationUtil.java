package com.solvalio.document.writer;

import com.solvalio.content.XRefTable;
import com.solvalio.core.annotations.model.Annotation;
import com.solvalio.document.PdfDocument;

/**
 * Appearance streams of annotations.
 */
public class AnnotationUtil {
	private AnnotationUtil() {
	}

	/**
	 * Brings the annotation's appearance stream in line with its dictionary, storing a new one in
	 * the table. Appearances are kept as loaded: none is generated yet.
	 */
	public static void updateAppearance(XRefTable table, Annotation annotation, PdfDocument doc) {
	}
}
