/*
 * Splits text into lines that fit the page format's imageable width, then draws them top-down,
 * starting a new document page each time a page's lines run out. Sizes come from fixed Courier
 * metrics rather than measured glyphs, so every character counts as 6 points wide and each line as
 * 12 points high.
 */
package com.solvalio.document.writer;

import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PdfException;

import java.awt.Color;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.util.Vector;

/**
 * Lays plain text out on new pages of a document: Courier 10 points in the imageable area of the
 * page format, long lines broken at the last space that fits.
 */
public class TextBuilder {
	private static final float FONT_SIZE = 10;
	// Courier glyphs are 600/1000 em wide
	private static final double CHAR_WIDTH = FONT_SIZE * 0.6;
	private static final double LINE_HEIGHT = FONT_SIZE * 1.2;

	private PdfDocument doc;
	private String text;
	private PageFormat format;

	public TextBuilder(PdfDocument doc, String text, PageFormat format) {
		this.doc = doc;
		this.text = text;
		this.format = format;
	}

	/**
	 * Adds the pages; an empty text gives one blank page.
	 */
	public void build() throws PdfException {
		Font font = new Font("Courier", Font.PLAIN, 1).deriveFont(FONT_SIZE); //$NON-NLS-1$
		// A Letter imageable width of 468 points gives 78 characters a line, and a height of 648
		// gives 54 lines a page. Both are at least 1, so even a tiny area makes progress.
		int perLine = Math.max(1, (int) (format.getImageableWidth() / CHAR_WIDTH));
		int perPage = Math.max(1, (int) (format.getImageableHeight() / LINE_HEIGHT));

		Vector lines = new Vector();
		// Limit -1 keeps trailing empty strings, so blank lines, including one after a final
		// newline, become empty lines.
		String[] paragraphs = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (int i = 0; i < paragraphs.length; i++) {
			String p = paragraphs[i].replace('\t', ' ');
			while (p.length() > perLine) {
				// lastIndexOf from perLine lets a space exactly at the limit split there. A cut of
				// 0, or no space, hard-breaks at perLine, so the loop always shortens p; trim
				// drops the leading space of the rest.
				int cut = p.lastIndexOf(' ', perLine);
				if (cut <= 0) {
					cut = perLine;
				}
				lines.add(p.substring(0, cut));
				p = p.substring(cut).trim();
			}
			lines.add(p);
		}

		PdfPage page = null;
		for (int i = 0; i < lines.size(); i++) {
			if (i % perPage == 0) {
				page = doc.addPage(format.getWidth(), format.getHeight());
			}
			double y = format.getImageableY() + (i % perPage + 1) * LINE_HEIGHT;
			String line = (String) lines.get(i);
			// Empty lines take a slot but draw nothing.
			if (line.length() > 0) {
				page.drawText(line, font, Color.black, format.getImageableX(), y, null);
			}
		}
	}
}
