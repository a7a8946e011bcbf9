/*
 * Declares the page surface that drawing, printing and text code work against: crop-box size and
 * origin, rotation, imageable area, rendering into a Graphics2D or a BufferedImage, text
 * extraction and search. Methods that read the page's content or annotations declare PdfException;
 * the geometry getters and the two drawing methods declare none.
 */
package com.solvalio.pdf.api;

import com.solvalio.core.Selection;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.PrintOptions;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.Vector;

/**
 * A page of a document: its size, drawing, printing, text and annotations. Sizes are in points,
 * measured on the crop box.
 */
public interface Page {
	double getWidth();

	double getHeight();

	/**
	 * The lower left corner of the visible area in page space.
	 */
	double getOriginX();

	double getOriginY();

	/**
	 * The box that content coordinates are flipped against.
	 */
	Rectangle2D getPageBox();

	/**
	 * Degrees clockwise: 0, 90, 180 or 270.
	 */
	int getRotation();

	/**
	 * 0-based.
	 */
	int getPageIndex();

	/**
	 * The page's annotations, or null when it has none.
	 */
	Vector getAnnotationList() throws PdfException;

	/**
	 * The paper the page asks for when printed, in points.
	 */
	Rectangle2D getPaperSize();

	double getImageableX();

	double getImageableY();

	double getImageableWidth();

	double getImageableHeight();

	/**
	 * The PrintOptions flags decide turning, scaling and centering against the imageable area.
	 */
	void print(Graphics2D graphics, PageFormat pageFormat, PrintOptions printOptions);

	BufferedImage toImage(int width, int height, boolean keepRatio);

	/**
	 * The text of the page in reading order; empty when it has none.
	 */
	String getText() throws PdfException;

	/**
	 * The lines of text in reading order, each with its bounds.
	 */
	Vector getTextLines() throws PdfException;

	/**
	 * The text inside a rectangle of the displayed (rotated) page, or null when there is none.
	 */
	Selection getTextSelection(Rectangle2D rect) throws PdfException;

	/**
	 * The returned Vectors are raw, so their element types come from the implementing class.
	 */
	Vector search(String text, boolean matchCase, boolean wholeWords) throws PdfException;

	Vector searchAll(String text, boolean matchCase, boolean wholeWords) throws PdfException;

	Vector searchFirst(String text, boolean matchCase, boolean wholeWords) throws PdfException;
}
