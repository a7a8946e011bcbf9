/*
 * Turns strings shown with a composite font into codes, CIDs, widths and glyphs. The constructor
 * reads several things once: the CMap and its writing mode, the W and DW widths, the descriptor,
 * the CIDToGIDMap and ToUnicode. After that, toCodes splits the shown bytes into codes using the
 * lengths the CMap reports. createGlyph and getGlyphWidth both turn a code into its CID through
 * that same CMap before they pick a glyph or a width.
 */
package com.solvalio.render.font;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.font.GlyphVector;
import java.io.ByteArrayInputStream;

/**
 * A composite (Type0) font: shown bytes become CIDs through its CMap (Identity-H or -V, or an
 * embedded one), widths come from the CID font's W and DW, and an embedded TrueType program is
 * drawn by glyph index through CIDToGIDMap.
 */
public class Type0Font extends SimpleFont {
	private CMapParser cmap;
	private WidthTable widthTable;
	/**
	 * Two bytes per CID, high byte first, giving the glyph index; when null, an embedded program
	 * is drawn with the CID as the glyph index.
	 */
	private byte[] cidToGid;

	public Type0Font(PdfDictionary font) throws PdfException {
		super(baseName(font), null);
		// Only the first descendant is read, since a Type0 font has a single CID font.
		PdfDictionary cidFont = (PdfDictionary) ((PdfArray) font.get("DescendantFonts")).get(0); //$NON-NLS-1$
		PdfObject enc = font.get("Encoding"); //$NON-NLS-1$
		if (enc instanceof PdfStream) {
			cmap = new CMapParser(new ByteArrayInputStream(((PdfStream) enc).getData()));
		} else {
			try {
				cmap = new CMapParser(((PdfName) enc).getName());
			} catch (PdfException e) {
				// a predefined CMap that is not bundled is read as two-byte identity
				cmap = new CMapParser("Identity-H"); //$NON-NLS-1$
			}
		}
		setVertical(cmap.getWritingMode() == 1);
		PdfObject dw = cidFont.get("DW"); //$NON-NLS-1$
		// Every CID that W does not list gets this default, 1000 when DW is absent.
		widthTable = new WidthTable(dw == null ? 1000 : dw.intValue());
		PdfObject w = cidFont.get("W"); //$NON-NLS-1$
		PdfArray widths = w instanceof PdfArray ? (PdfArray) w : new PdfArray();
		// either c [w1 w2 ...] or cfirst clast w
		for (int i = 0; i + 1 < widths.size();) {
			int first = widths.get(i).intValue();
			// Example: [5 [400 600]] gives CID 5 width 400 and CID 6 width 600, then moves on by
			// two entries.
			if (widths.get(i + 1) instanceof PdfArray) {
				PdfArray list = (PdfArray) widths.get(i + 1);
				for (int j = 0; j < list.size(); j++)
					widthTable.put(first + j, list.get(j).intValue());
				i += 2;
			} else {
				// Example: [10 12 500] gives CIDs 10, 11 and 12 width 500; the check on i + 2
				// stops a range missing its width from reading past the array.
				for (int c = first; c <= widths.get(i + 1).intValue() && i + 2 < widths.size(); c++)
					widthTable.put(c, widths.get(i + 2).intValue());
				i += 3;
			}
		}
		loadDescriptor((PdfDictionary) cidFont.get("FontDescriptor")); //$NON-NLS-1$
		PdfObject map = cidFont.get("CIDToGIDMap"); //$NON-NLS-1$
		if (map instanceof PdfStream)
			cidToGid = ((PdfStream) map).getData();
		readToUnicode(font);
	}

	/**
	 * The codes of the shown bytes, each read with the length its codespace range gives.
	 */
	public char[] toCodes(char[] bytes) {
		StringBuffer codes = new StringBuffer();
		StringBuffer cids = new StringBuffer();
		for (int i = 0; i < bytes.length;) {
			int length = cmap.readChar(cids, bytes, i);
			int code = 0;
			// The bytes of one code are joined high byte first, so 0x01 0x23 becomes 0x0123; the
			// bound on j stops a code whose length runs past the last byte.
			for (int j = i; j < i + length && j < bytes.length; j++)
				code = code << 8 | bytes[j];
			codes.append((char) code);
			// Stepping by the length readChar returns keeps one- and two-byte codes aligned in the
			// same string.
			i += length;
		}
		return codes.toString().toCharArray();
	}

	/**
	 * The CID a code selects, 0 when the CMap does not map it.
	 */
	private char toCid(char code) {
		Object cid = cmap.lookupCode(code);
		return cid == null ? 0 : (char) ((Number) cid).intValue();
	}

	/**
	 * An embedded TrueType glyph by index; otherwise the CID as a character of a Java font.
	 */
	protected GlyphVector createGlyph(char code) {
		char cid = toCid(code);
		if (!embedded)
			return javaFont.createGlyphVector(frc, new char[] { cid });
		int gid = cid;
		// Example: CID 3 reads bytes 6 and 7, and 0x01 0x02 give glyph 258; a CID past the end of
		// the table draws glyph 0.
		if (cidToGid != null)
			gid = 2 * cid + 1 < cidToGid.length ? (cidToGid[2 * cid] & 0xFF) << 8 | cidToGid[2 * cid + 1] & 0xFF : 0;
		return javaFont.createGlyphVector(frc, new int[] { gid });
	}

	public double getGlyphWidth(char code) {
		// Widths are stored per CID, so the code goes through the CMap first.
		return widthTable.getWidth(toCid(code), size);
	}

	public int getType() {
		return 0;
	}
}
