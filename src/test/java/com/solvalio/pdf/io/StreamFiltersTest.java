/*
 * Drives StreamFilters.decode with stream dictionaries built in memory and checks decoded bytes
 * against values worked out by hand. Filter may be a name or an array applied in order, with
 * DecodeParms matched by position, and abbreviations such as Fl and AHx are accepted. Broken Flate
 * input yields what could be recovered, and an unknown filter name raises PdfException.
 */
package com.solvalio.pdf.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Arrays;

import org.junit.Test;

public class StreamFiltersTest {

	private static PdfDictionary dict(PdfObject filter, PdfObject parms) {
		PdfDictionary d = new PdfDictionary();
		d.put("Filter", filter); //$NON-NLS-1$
		if (parms != null)
			d.put("DecodeParms", parms); //$NON-NLS-1$
		return d;
	}

	private static PdfDictionary parms(int predictor, int colors, int bpc, int columns) {
		PdfDictionary p = new PdfDictionary();
		p.put("Predictor", new PdfNumber(predictor)); //$NON-NLS-1$
		p.put("Colors", new PdfNumber(colors)); //$NON-NLS-1$
		p.put("BitsPerComponent", new PdfNumber(bpc)); //$NON-NLS-1$
		p.put("Columns", new PdfNumber(columns)); //$NON-NLS-1$
		return p;
	}

	private static byte[] bytes(int[] v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte)v[i];
		return b;
	}

	@Test
	public void flate() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 5000; i++)
			sb.append(i).append(' ');
		byte[] data = sb.toString().getBytes("ISO-8859-1"); //$NON-NLS-1$
		byte[] enc = StreamFilters.flateEncode(data);
		PdfDictionary d = dict(new PdfName("FlateDecode"), null); //$NON-NLS-1$
		assertArrayEquals(data, StreamFilters.decode(enc, d));
		assertArrayEquals(data, StreamFilters.decode(enc, dict(new PdfName("Fl"), null))); //$NON-NLS-1$
		// a bad checksum still gives all the data, a truncated stream what was inflated so far
		byte[] bad = enc.clone();
		// The last byte of the zlib stream belongs to its Adler-32 checksum, so only the check is
		// broken, not the data.
		bad[bad.length - 1] ^= 0x55;
		assertArrayEquals(data, StreamFilters.decode(bad, d));
		byte[] part = StreamFilters.decode(Arrays.copyOf(enc, enc.length / 2), d);
		assertTrue(part.length > 0 && part.length < data.length);
		assertArrayEquals(Arrays.copyOf(data, part.length), part);
	}

	@Test
	public void predictors() throws Exception {
		// PNG rows of 3 bytes: Up, Sub, Up, Average, Paeth
		byte[] png = bytes(new int[] {2, 1, 2, 3, 1, 10, 1, 1, 2, 1, 1, 1, 3, 0, 0, 0, 4, 1, 1, 1});
		PdfDictionary d = dict(new PdfName("FlateDecode"), parms(12, 1, 8, 3)); //$NON-NLS-1$
		assertArrayEquals(bytes(new int[] {1, 2, 3, 10, 11, 12, 11, 12, 13, 5, 8, 10, 6, 9, 11}),
				StreamFilters.decode(StreamFilters.flateEncode(png), d));
		// TIFF, two 8 bit components, then one 16 bit component
		d = dict(new PdfName("FlateDecode"), parms(2, 2, 8, 3)); //$NON-NLS-1$
		// Each component adds the same component of the pixel to its left, restarting every row: 1
		// 2, then 1+1 2+1, then 3 4; the second row, 5 5 and zeros, stays all 5.
		assertArrayEquals(bytes(new int[] {1, 2, 2, 3, 3, 4, 5, 5, 5, 5, 5, 5}),
				StreamFilters.decode(StreamFilters.flateEncode(bytes(new int[] {1, 2, 1, 1, 1, 1, 5, 5, 0, 0, 0, 0})), d));
		d = dict(new PdfName("FlateDecode"), parms(2, 1, 16, 2)); //$NON-NLS-1$
		// With 16-bit samples the difference is added as one number, 0x01FF + 0x0002 = 0x0201, so
		// the carry reaches the high byte.
		assertArrayEquals(bytes(new int[] {0x01, 0xFF, 0x02, 0x01}),
				StreamFilters.decode(StreamFilters.flateEncode(bytes(new int[] {0x01, 0xFF, 0x00, 0x02})), d));
	}

	@Test
	public void lzw() throws Exception {
		// "-----A---B" gives the 9 bit codes 256 45 258 258 65 259 66 257
		byte[] enc = bytes(new int[] {0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, 0x85, 0x01});
		assertEquals("-----A---B", new String(StreamFilters.decode(enc, dict(new PdfName("LZWDecode"), null)), "ISO-8859-1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void asciiAndRunLength() throws Exception {
		// Whitespace and case are ignored, the odd last digit c is read as c0, and the ff after
		// '>' is dropped.
		assertArrayEquals(bytes(new int[] {0x01, 0xAB, 0xC0}),
				StreamFilters.decode("01 a\nB c>ff".getBytes("ISO-8859-1"), dict(new PdfName("AHx"), null))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// In ASCII85 a lone z stands for four zero bytes, and ~> ends the data.
		assertEquals("Man \0\0\0\0sure.", new String(StreamFilters.decode("9jqo^ z\nF*2M7/c~>".getBytes("ISO-8859-1"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				dict(new PdfName("ASCII85Decode"), null)), "ISO-8859-1")); //$NON-NLS-1$ //$NON-NLS-2$
		// Run length: 2 copies the next three bytes, 253 repeats x 257 - 253 = 4 times, and 128
		// ends the data, so q is never read.
		assertArrayEquals(bytes(new int[] {'a', 'b', 'c', 'x', 'x', 'x', 'x'}),
				StreamFilters.decode(bytes(new int[] {2, 'a', 'b', 'c', 253, 'x', 128, 'q'}), dict(new PdfName("RunLengthDecode"), null))); //$NON-NLS-1$
	}

	@Test
	public void chains() throws Exception {
		byte[] data = "chained data".getBytes("ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
		byte[] enc = StreamFilters.flateEncode(data);
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < enc.length; i++)
			hex.append(Integer.toHexString(0x100 | enc[i] & 0xFF).substring(1));
		PdfArray filters = new PdfArray();
		filters.add(new PdfName("ASCIIHexDecode")); //$NON-NLS-1$
		filters.add(new PdfName("FlateDecode")); //$NON-NLS-1$
		PdfArray parms = new PdfArray();
		// The null holds the place of the hex filter's parameters, so the predictor 1 dictionary,
		// meaning no prediction, pairs with FlateDecode.
		parms.add(new PdfNull());
		parms.add(parms(1, 1, 8, 1));
		assertArrayEquals(data, StreamFilters.decode(hex.append('>').toString().getBytes("ISO-8859-1"), dict(filters, parms))); //$NON-NLS-1$

		// an image-only filter ends the chain with the data undecoded
		filters = new PdfArray();
		filters.add(new PdfName("AHx")); //$NON-NLS-1$
		filters.add(new PdfName("DCTDecode")); //$NON-NLS-1$
		filters.add(new PdfName("FlateDecode")); //$NON-NLS-1$
		assertArrayEquals(bytes(new int[] {0xFF, 0xD8}), StreamFilters.decode("FFD8>".getBytes("ISO-8859-1"), dict(filters, null))); //$NON-NLS-1$ //$NON-NLS-2$
		assertArrayEquals(data, StreamFilters.decode(data, dict(new PdfName("DCTDecode"), null))); //$NON-NLS-1$

		try {
			StreamFilters.decode(data, dict(new PdfName("NoSuchDecode"), null)); //$NON-NLS-1$
			fail();
		} catch (PdfException e) {
			assertTrue(e.getMessage().indexOf("NoSuchDecode") >= 0); //$NON-NLS-1$
		}
	}
}
