/*
 * Builds a page-sized surface by passing the document and the media box's width and height to the
 * PdfPage constructor; the box's origin plays no part in the size.
 */
package com.solvalio.document.writer;

import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PdfException;

import java.awt.geom.Rectangle2D;

/**
 * A page-sized drawing surface that is not a page of the document, such as the optional content
 * drawn for another page. It gets no evaluation watermark.
 */
public class TemplatePage extends PdfPage {
	/**
	 * A template the size of the media box, for the parent page.
	 */
	public TemplatePage(PdfDocument doc, PdfPage parent, Rectangle2D mediaBox) throws PdfException {
		super(doc, mediaBox.getWidth(), mediaBox.getHeight());
	}
}
