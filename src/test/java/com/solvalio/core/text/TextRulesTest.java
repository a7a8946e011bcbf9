/*
 * Tests the text layer. Glyphs are gathered into lines, words and blocks, then searched with case
 * and whole-word options. The last test maps character codes to text through a ToUnicode CMap and
 * through simple encodings with Differences. Each glyph is 5 wide and 10 high, so positions in the
 * tests can be checked by arithmetic.
 */
package com.solvalio.core.text;

import static org.junit.Assert.*;

import com.solvalio.content.ObjectParser;
import com.solvalio.core.io.PeekableInput;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.render.font.CMapParser;
import com.solvalio.render.font.encoding.SimpleEncoding;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

public class TextRulesTest {
	/** A glyph of size 10, 5 wide, on a horizontal baseline. */
	static TextItem glyph(String text, double x, double baseline) {
		// The box runs from 8 above the baseline to 2 below it.
		return new TextItem(text, new Rectangle2D.Double(x, baseline - 8, 5, 10), x, baseline, 0, 5, 10);
	}

	@Test
	public void glyphsJoinLinesWithSpacesWhereTheGapSaysSo() {
		Vector lines = new Vector();
		// a on baseline 51 joins b's line on baseline 50, and is placed before b by its x.
		TextItem.addGlyph(lines, glyph("b", 5, 50));
		TextItem.addGlyph(lines, glyph("a", 0, 51));
		// drawn twice for a bold look: left out
		TextItem.addGlyph(lines, glyph("a", 0.5, 50));
		// a gap of 1 is no space, a gap of 3 is one
		TextItem.addGlyph(lines, glyph("c", 11, 50));
		// c ends at 16, so d at 19 leaves a gap of 3 and is set off by a space.
		TextItem.addGlyph(lines, glyph("d", 19, 50));
		TextItem.addGlyph(lines, glyph("x", 0, 35));
		// a line more than a line's height below starts a new block
		TextItem.addGlyph(lines, glyph("z", 0, 80));
		// Sorting orders the lines top to bottom, so x on baseline 35 comes first.
		java.util.Collections.sort(lines);
		assertEquals("[x, abc d, z]", lines.toString());
		Vector words = ((TextItem) lines.get(1)).getWords();
		assertEquals("[abc, d]", words.toString());
		// The word abc spans x 0 to 16. Its top is 42 (baseline 50 minus 8) and its bottom is 53
		// (a's baseline 51 plus 2), so it is 11 high.
		assertEquals(new Rectangle2D.Double(0, 42, 16, 11), ((TextItem) words.get(0)).getBounds());
		// toBlocks joins lines of one block with a newline; z stays in its own block.
		assertEquals("[x\nabc d, z]", TextItem.toBlocks(lines).toString());
	}

	@Test
	public void searchMatchesCaseAndWholeWordsAsAsked() {
		Vector lines = new Vector();
		String text = "Cat concat cat";
		for (int i = 0; i < text.length(); i++)
			TextItem.addGlyph(lines, glyph(text.substring(i, i + 1), i * 5, 50));
		// The third argument turns on case matching, excluding Cat, and the fourth whole words,
		// excluding concat.
		assertEquals(3, TextSearch.findAll("cat", lines, false, false).size());
		assertEquals(2, TextSearch.findAll("cat", lines, true, false).size());
		assertEquals(2, TextSearch.findAll("cat", lines, false, true).size());
		Vector first = TextSearch.findFirst("cat", lines, true, true);
		assertEquals(1, first.size());
		// Only the last cat matches both options; it starts at character 11, so x = 55.
		assertEquals(55, ((TextItem) first.get(0)).getBounds().getX(), 0);
		assertEquals(0, TextSearch.findAll("dog", TextSearch.normalize(null, false), false, false).size());
	}

	@Test
	public void codesMapToTextThroughToUnicodeAndDifferences() throws Exception {
		String cmap = "begincmap 1 begincodespacerange <0000> <FFFF> endcodespacerange 2 beginbfchar <0001> <0041>"
				+ " <0002> <00660069> endbfchar 2 beginbfrange <0010> <0012> <0061> <0020> <0021> [<005A> <0059>]"
				+ " endbfrange endcmap";
		CMapParser toUnicode = new CMapParser(new ByteArrayInputStream(cmap.getBytes()));
		// Single codes map through bfchar, and code 2 maps to the two characters fi.
		assertEquals("A", toUnicode.toUnicode(1));
		assertEquals("fi", toUnicode.toUnicode(2));
		// In the range 0x10 to 0x12 starting at a, code 0x12 is two past a, giving c.
		assertEquals("c", toUnicode.toUnicode(0x12));
		// A range with an array takes one entry per code, so 0x21 gets the second, Y.
		assertEquals("Y", toUnicode.toUnicode(0x21));
		// A code outside every mapping yields null.
		assertNull(toUnicode.toUnicode(3));

		SimpleEncoding encoding = new SimpleEncoding("WinAnsiEncoding");
		// Names after a code fill consecutive codes: 65 gets Euro and 66 gets uni263A, and 128
		// gets odieresis and 129 gets g17.
		encoding.applyDifferences((PdfArray) ObjectParser.readObject(new PeekableInput(new ByteArrayInputStream(
				"[65/Euro/uni263A 128/odieresis/g17]".getBytes())), null));
		assertEquals("\u20AC\u263A", "" + encoding.getUnicode(65) + encoding.getUnicode(66));
		assertEquals('\u00F6', encoding.getUnicode(128));
		assertEquals('\u2019', encoding.getUnicode(0x92));
		// g17 has no Unicode value, so code 129 gives 0.
		assertEquals(0, encoding.getUnicode(129));
		assertEquals('\u2019', new SimpleEncoding("StandardEncoding").getUnicode(0x27));
		assertEquals('\u03B1', new SimpleEncoding("Symbol").getUnicode('a'));
	}
}
