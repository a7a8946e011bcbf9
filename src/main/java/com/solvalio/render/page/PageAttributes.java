/*
 * Lets page code read the four page entries that can be inherited through the page tree, whatever
 * ancestor supplies each.
 */
package com.solvalio.render.page;

import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.geom.Rectangle2D;

/**
 * The page attributes a page inherits from its page-tree ancestors; null where none is set.
 */
public interface PageAttributes {
	PdfDictionary getResources();

	Rectangle2D getMediaBox();

	Rectangle2D getCropBox();

	int getRotation();
}
