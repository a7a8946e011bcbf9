package com.solvalio.core.annotations;

import com.solvalio.pdf.PdfException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * An annotation on a page, as callers of the page API see it.
 */
public interface AnnotationItem {
	/**
	 * The annotation rectangle in top-down page space.
	 */
	Rectangle2D getBounds() throws PdfException;

	/**
	 * Paints the annotation with the graphics origin at the top-left of its bounds.
	 */
	void paint(Graphics2D g) throws PdfException;
}
