/*
 * Renders text through the standard, Type 3, composite and embedded font paths and checks where
 * ink lands by counting pixels in boxes worked out from the content's positions. One test drives
 * the text operations directly on a GraphicsState and reads the text matrix to check advance
 * widths. Tests that need font files from the system are skipped through Assume when the file is
 * absent.
 */
package com.solvalio.render;

import static org.junit.Assert.*;

import com.solvalio.content.ObjectParser;
import com.solvalio.core.io.PeekableInput;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.font.FontFactory;
import com.solvalio.render.operations.ShowTextArrayOperation;
import com.solvalio.render.operations.ShowTextOperation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

public class TextRenderTest {
	private static final String HELVETICA = "<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>";

	/** Pixels in the box (image coordinates, ends excluded) whose colour passes the test. */
	static int count(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == rgb && img.getRGB(x, y) >>> 24 == 255)
					n++;
		return n;
	}

	static PdfDictionary dictionary(String s) throws Exception {
		// Parses a single PDF object from the text; the cast expects that object to be a
		// dictionary.
		return (PdfDictionary) ObjectParser.readObject(new PeekableInput(new ByteArrayInputStream(s
				.getBytes("ISO-8859-1"))), null);
	}

	@Test
	public void standardFontTextLandsWhereTheContentPutsItAndTurnsWithThePage() throws Exception {
		String content = "BT /F1 40 Tf 10 30 Td (HH) Tj ET";
		BufferedImage img = OnePage.render(content, HELVETICA);
		// baseline at y 30, cap height about 29: rows 41 to 70 of the image
		assertTrue(count(img, 10, 42, 70, 70, 0) > 300);
		assertEquals(0, count(img, 0, 20, 9, 100, 0) + count(img, 80, 20, 200, 100, 0) + count(img, 0, 71, 200, 100, 0));
		BufferedImage turned = OnePage.open(200, 100, 90, content, HELVETICA).getPage(0).renderImage(72);
		assertEquals(100, turned.getWidth());
		// Turned a quarter clockwise, page y becomes image x: baseline 30 plus the cap height
		// gives columns 30 to 59, and page x runs down the image.
		assertTrue(count(turned, 30, 10, 59, 70, 0) > 300);
		assertEquals(0, count(turned, 60, 0, 100, 200, 0));
	}

	@Test
	public void textAdvancesByWidthsSpacingAndScaling() throws Exception {
		GraphicsState gs = new GraphicsState();
		FontFactory fonts = new FontFactory();
		// Widths start at FirstChar 32 with 250 for the space, 64 zeros for codes 33 to 96, then
		// 500 for a at 97.
		StringBuffer widths = new StringBuffer("250");
		for (int c = 33; c < 97; c++)
			widths.append(" 0");
		gs.setFont(fonts.createFont(dictionary("<</Subtype/Type1/BaseFont/Helvetica/FirstChar 32/LastChar 97/Widths["
				+ widths + " 500]>>"), 10, null, null));
		gs.setCharSpacing(1);
		gs.setWordSpacing(2);
		gs.setHorizontalScale(0.5);
		// (5 + 1) + (2.5 + 1 + 2) + (5 + 1), halved
		new ShowTextOperation("a a", gs, null);
		assertEquals(8.75, gs.getTextState().textMatrix.getTranslateX(), 1e-9);
		// a number in TJ moves back by thousandths of the size, also halved
		new ShowTextArrayOperation((PdfArray) ObjectParser.readObject(new PeekableInput(new ByteArrayInputStream(
				"[(a) 1000]".getBytes())), null), gs, null);
		assertEquals(8.75 + 3 - 5, gs.getTextState().textMatrix.getTranslateX(), 1e-9);

		// a composite font: two-byte codes, widths from W, DW for the rest, and no word spacing
		gs.setTextMatrix(new java.awt.geom.AffineTransform());
		gs.setCharSpacing(0);
		gs.setHorizontalScale(1);
		gs.setFont(fonts.createFont(dictionary("<</Subtype/Type0/BaseFont/X/Encoding/Identity-H/DescendantFonts["
				+ "<</Subtype/CIDFontType2/DW 300/W[1[250]32 33 750]>>]>>"), 10, null, null));
		// Codes 1, 32 and 5 take 250 from W, 750 from the 32 to 33 range and DW 300; word spacing
		// 2 is still set yet not added for code 32.
		new ShowTextOperation("\0\1\0\40\0\5", gs, null);
		assertEquals(2.5 + 7.5 + 3, gs.getTextState().textMatrix.getTranslateX(), 1e-9);

		// a Type3 font: widths in glyph space, through FontMatrix
		gs.setTextMatrix(new java.awt.geom.AffineTransform());
		gs.setFont(fonts.createFont(dictionary("<</Subtype/Type3/FontMatrix[0.01 0 0 0.01 0 0]/CharProcs<<>>"
				+ "/FirstChar 97/LastChar 97/Widths[50]>>"), 10, null, null));
		new ShowTextOperation("aa", gs, null);
		// Width 50 through FontMatrix 0.01 is 0.5 in text space, times size 10 gives 5 per glyph,
		// 10 for two.
		assertEquals(10, gs.getTextState().textMatrix.getTranslateX(), 1e-9);
	}

	@Test
	public void type3GlyphProceduresDrawInGlyphSpace() throws Exception {
		String font = "<</Type/Font/Subtype/Type3/FontMatrix[0.001 0 0 0.001 0 0]/CharProcs<</sq 5 0 R>>"
				+ "/Encoding<</Differences[97/sq]>>/FirstChar 97/LastChar 97/Widths[1000]>>";
		// d1 sets the glyph's width and box, then the procedure fills a 1000-unit square, which
		// FontMatrix 0.001 and size 20 make 20 points on a side.
		String glyph = "1000 0 0 0 1000 1000 d1 0 0 1000 1000 re f";
		BufferedImage img = OnePage.render("BT /F3 20 Tf 120 30 Td (aa) Tj ET", "<</Font<</F3 " + font + ">>>>",
				"<</Length " + glyph.length() + ">>stream\n" + glyph + "\nendstream");
		// two squares side by side: x 120 to 160, y 30 to 50 on the page
		assertEquals(40 * 20, count(img, 120, 50, 160, 70, 0));
		assertEquals(0, count(img, 110, 40, 120, 80, 0) + count(img, 160, 40, 170, 80, 0));
	}

	@Test
	public void clippingRenderModeLimitsLaterPaintingToTheGlyphs() throws Exception {
		// Render mode 7 adds the glyphs to the clip without painting them, and Q then restores the
		// clip.
		String content = "q BT /F1 40 Tf 7 Tr 10 30 Td (HH) Tj ET 0 0 1 rg 0 0 200 100 re f Q";
		BufferedImage img = OnePage.render(content, HELVETICA);
		assertTrue(count(img, 10, 42, 70, 70, 0x0000FF) > 300);
		assertEquals(0, count(img, 0, 20, 9, 100, 0x0000FF) + count(img, 80, 20, 200, 100, 0x0000FF));
		// invisible text paints nothing
		assertEquals(0, count(OnePage.render("BT /F1 40 Tf 3 Tr 10 30 Td (HH) Tj ET", HELVETICA), 0, 20, 200, 100, 0));
	}

	@Test
	public void compositeFontDrawsEmbeddedTrueTypeGlyphsByIndex() throws Exception {
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		Assume.assumeTrue(ttf.exists());
		String program = new String(Files.readAllBytes(ttf.toPath()), "ISO-8859-1");
		String font = "<</Type/Font/Subtype/Type0/BaseFont/DejaVuSans/Encoding/Identity-H/DescendantFonts[<</Subtype"
				+ "/CIDFontType2/BaseFont/DejaVuSans/FontDescriptor<</Flags 32/FontFile2 5 0 R>>/DW 1000>>]>>";
		// glyph 43 is H; glyph 3, the space, draws nothing
		BufferedImage img = OnePage.render("BT /F0 40 Tf 10 30 Td <002B0003002B> Tj ET", "<</Font<</F0 " + font
				+ ">>>>", "<</Length " + program.length() + ">>stream\n" + program + "\nendstream");
		// With no W array every glyph advances DW 1000, 40 points at size 40, so the second H
		// starts at 10 + 40 + 40 = 90.
		assertTrue(count(img, 10, 42, 40, 70, 0) > 100);
		assertEquals(0, count(img, 40, 20, 90, 100, 0));
		assertTrue(count(img, 90, 42, 120, 70, 0) > 100);
	}

	@Test
	public void subsetsWithoutNameOrCmapTableAreDrawnByGlyphIndex() throws Exception {
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf");
		Assume.assumeTrue(ttf.exists());
		String program = new String(Files.readAllBytes(ttf.toPath()), "ISO-8859-1");
		// as some subsets are written: the directory names no name and no cmap table, and Java refuses the font
		int directory = 12 + 16 * program.charAt(5);
		// Only tags inside the directory are overwritten, so the table data after it stays
		// unchanged.
		String subset = program.substring(0, directory).replace("name", "xxxx").replace("cmap", "xxxx")
				+ program.substring(directory);
		BufferedImage[] img = new BufferedImage[2];
		for (int i = 0; i < 2; i++) {
			String font = "<</Type/Font/Subtype/Type0/BaseFont/ABCDEF+DejaVuSerif/Encoding/Identity-H/DescendantFonts["
					+ "<</Subtype/CIDFontType2/CIDToGIDMap/Identity/FontDescriptor<</Flags 34/FontFile2 5 0 R>>>>]>>";
			String data = i == 0 ? program : subset;
			img[i] = OnePage.render("BT /F0 40 Tf 10 30 Td <002B0037> Tj ET", "<</Font<</F0 " + font + ">>>>",
					"<</Length " + data.length() + ">>stream\n" + data + "\nendstream");
		}
		// glyphs 43 and 55, H and T, as the whole program draws them
		assertTrue(count(img[1], 10, 42, 90, 70, 0) > 300);
		// The renamed subset must draw exactly the same pixels as the whole program.
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 100; y++)
				assertEquals(img[0].getRGB(x, y), img[1].getRGB(x, y));
	}

	@Test
	public void embeddedType1ProgramIsDrawn() throws Exception {
		File t1 = new File("/usr/share/fonts/type1/urw-base35/URWGothic-Book.t1");
		Assume.assumeTrue(t1.exists());
		PdfDocument doc = new PdfDocument();
		// The same embedded font draws the text and gives the outline measured in Java below.
		Font font = doc.embedFontFile(t1.getPath(), Font.TYPE1_FONT).deriveFont(80F);
		doc.addPage(300, 100).drawText("O", font, Color.BLACK, 10, 90, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		BufferedImage img = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null).getPage(0).renderImage(72);
		// the ink spans the Type 1 glyph's bounds: URW Gothic's O is a circle, wider than a sans serif O
		Rectangle glyph = font.createGlyphVector(new FontRenderContext(null, true, true), "O").getOutline(10, 90)
				.getBounds();
		int left = 300, right = 0;
		// Scans columns for any black pixel, keeping the first and the last column with ink.
		for (int x = 0; x < 300; x++)
			if (count(img, x, 0, x + 1, 100, 0) > 0) {
				left = Math.min(left, x);
				right = x;
			}
		assertEquals(glyph.x, left, 2);
		assertEquals(glyph.x + glyph.width, right, 2);
	}
}
