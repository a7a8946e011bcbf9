/*
 * Builds one-page documents holding three Helvetica lines drawn out of order. It reads them back
 * through TextExtractor and through PdfDocument and PdfPage. The tests check reading order, line
 * and word bounds, blocks, search, selection, a page turned by 90 degrees, and the Info title. The
 * itemText helper joins each item's toString with '|', so a whole sequence compares as one string.
 */
package com.solvalio.text;

import static org.junit.Assert.*;

import com.solvalio.core.text.TextItem;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.render.OnePage;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

public class TextExtractorTest {
	static final String FONTS = "<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>";
	/** Three lines drawn out of order, the last one far below the others and in two runs. */
	static final String LINES = "BT /F1 10 Tf 20 70 Td (Second row here) Tj ET BT /F1 10 Tf 20 82 Td (First Row) Tj"
			+ " ET BT /F1 10 Tf 20 20 Td (Far ) Tj 22 0 Td (away) Tj ET";

	static String itemText(Vector items) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++)
			sb.append(items.get(i)).append('|');
		return sb.toString();
	}

	@Test
	public void extractsTextWordsLinesAndBlocksInReadingOrder() throws Exception {
		// The arguments are page width 200, height 100 and a turn of 0; turnedPagesReadUpright
		// passes 90.
		TextExtractor te = new TextExtractor(new ByteArrayInputStream(OnePage.bytes(200, 100, 0, LINES, FONTS)), null);
		assertEquals(1, te.getPageCount());
		String text = te.getPageText(0);
		int first = text.indexOf("First Row\n");
		// Order follows position, not drawing order: "First Row" at y 82 comes before "Second row
		// here" at 70, though it is drawn second.
		assertTrue(first >= 0 && first < text.indexOf("Second row here\n")
				&& text.indexOf("Second row here\n") < text.indexOf("Far away\n"));
		// For one page, the document text is the page text plus a newline.
		assertEquals(text + "\n", te.getText());

		Vector lines = te.getPageLines(0);
		TextItem firstLine = (TextItem) lines.get(lines.indexOf(lines.stream().filter(l -> l.toString().equals(
				"First Row")).findFirst().get()));
		// baseline y 82 is row 18 of the page as shown; the box runs from the descent to the ascent
		Rectangle2D b = firstLine.getBounds();
		assertEquals(20, b.getX(), 0.01);
		// The baseline row is 100 − 82 = 18, and the top is 8 above it at row 10; with a height of
		// 10 the box ends 2 below the baseline.
		assertEquals(100 - 82 - 8, b.getY(), 0.01);
		assertEquals(10, b.getHeight(), 0.01);

		String words = itemText(te.getPageWords(0));
		// "Far " and "away" are two runs 22 points apart, yet they still form one line.
		assertTrue(words.indexOf("First|Row|Second|row|here|") >= 0 && words.indexOf("Far|away|") > 0);
		assertEquals(itemText(te.getAllWords()), words);
		String blocks = itemText(te.getPageBlocks(0));
		// The two close lines share one block, and the far line forms its own block.
		assertTrue(blocks.indexOf("|First Row\nSecond row here|Far away") > 0);

		// every match on the page, not the first alone
		Vector hits = te.searchPage(0, "row", false, true);
		// The counts in documentAndPageOfferTheSameText show that a false second flag ignores
		// case, so both "Row" and "row" match.
		assertEquals("Row|row|", itemText(hits));
		// Each hit carries its own word box, so "Row" starts to the right of the line's x 20.
		assertTrue(((TextItem) hits.get(0)).getBounds().getX() > 20);
	}

	@Test
	public void documentAndPageOfferTheSameText() throws Exception {
		PdfDocument doc = OnePage.open(200, 100, 0, LINES, FONTS);
		PdfPage page = doc.getPage(0);
		assertEquals(doc.getPageText(0) + "\n", doc.getDocumentText());
		assertEquals(2, page.searchAll("row", false, false).size());
		assertEquals(1, page.search("row", true, false).size());
		assertEquals("First", page.searchFirst("first", false, true).get(0).toString());
		// the rectangle covers the first line's first word only, in the page as shown
		assertEquals("First", page.getTextSelection(new Rectangle2D.Double(15, 10, 28, 10)).getText());
		// A rectangle with no text yields null rather than an empty selection.
		assertNull(page.getTextSelection(new Rectangle2D.Double(150, 40, 10, 10)));
		assertFalse(page.isBlank());
	}

	@Test
	public void turnedPagesReadUpright() throws Exception {
		PdfDocument doc = OnePage.open(200, 100, 90, LINES, FONTS);
		String text = doc.getPageText(0);
		assertTrue(text.indexOf("First Row\nSecond row here\n") >= 0);
		// on the page as shown the first line runs down from 20 points below the top, its baseline 82
		// points from the left and its ascent to the right of it
		TextItem hit = (TextItem) doc.getPage(0).searchFirst("First", true, true).get(0);
		// After the turn, the descent of 2 puts the box's left edge at 82 − 2 = 80.
		assertEquals(80, hit.getBounds().getX(), 0.01);
		assertEquals(20, hit.getBounds().getY(), 0.01);
	}

	@Test
	public void readsDocumentInformationAndProductName() throws Exception {
		byte[] pdf = OnePage.bytes(200, 100, 0, "", "<<>>");
		// The Info dictionary is added by rewriting the trailer text.
		String withInfo = new String(pdf, "ISO-8859-1").replace("/Root 1 0 R", "/Root 1 0 R/Info<</Title(Report)>>");
		assertEquals("Report", TextExtractor.load(new ByteArrayInputStream(withInfo.getBytes("ISO-8859-1")), null)
				.getTitle());
		assertEquals("Report", new TextExtractor(new ByteArrayInputStream(withInfo.getBytes("ISO-8859-1")), null)
				.getTitle());
		assertTrue(TextExtractor.getProductName().endsWith("Demo Version"));
		// An arbitrary string must not validate as a key.
		assertFalse(TextExtractor.validateKey("not a key"));
	}
}
