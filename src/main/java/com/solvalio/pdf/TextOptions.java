/*
 * Holds mutable layout settings as plain fields behind getters and setters that store whatever
 * they are given, without checks. Lengths are points at 72 per inch, which is how 612 by 792 and
 * 72 give the default page and margins. Only the left, right and bottom margins are kept.
 */
package com.solvalio.pdf;

import java.awt.Font;

/**
 * Layout of plain text added as pages: font, page size, margins, page break character and an
 * optional background image. Pages are US Letter with one inch margins, text is 12 point
 * Monospaced, and a form feed starts a new page.
 */
public class TextOptions {
	private Font font = new Font("Monospaced", Font.PLAIN, 12); //$NON-NLS-1$
	/**
	 * A boxed Character, so setSplitChar(null) turns page breaking off.
	 */
	private Character splitChar = new Character('\f');
	/**
	 * Null, the default, is what hasBackground reports as no background.
	 */
	private String backgroundFile;
	private double pageWidth = 612;
	private double pageHeight = 792;
	private double leftMargin = 72;
	private double rightMargin = 72;
	private double bottomMargin = 72;

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public double getFontSize() {
		// Reads the size from the current font, so setFont changes it; a null font makes this
		// throw NullPointerException.
		return font.getSize2D();
	}

	/**
	 * The character that ends a page; null for none.
	 */
	public Character getSplitChar() {
		return splitChar;
	}

	public void setSplitChar(Character splitChar) {
		this.splitChar = splitChar;
	}

	public boolean hasBackground() {
		return backgroundFile != null;
	}

	/**
	 * The image file drawn, scaled to the page, behind the text of every page.
	 */
	public String getBackgroundFile() {
		return backgroundFile;
	}

	public void setBackgroundFile(String backgroundFile) {
		this.backgroundFile = backgroundFile;
	}

	public double getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(double pageWidth) {
		this.pageWidth = pageWidth;
	}

	public double getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(double pageHeight) {
		this.pageHeight = pageHeight;
	}

	public double getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(double leftMargin) {
		this.leftMargin = leftMargin;
	}

	public double getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(double rightMargin) {
		this.rightMargin = rightMargin;
	}

	public double getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(double bottomMargin) {
		this.bottomMargin = bottomMargin;
	}
}
