/*
 * Turns one-byte character codes into drawn glyph outlines and advances for simple PDF fonts.
 * Building from a dictionary reads the descriptor, encoding, widths and ToUnicode map, in that
 * order. loadDescriptor picks the Java font: an embedded TrueType program, then an embedded Type 1
 * program, then a system font of matching style. Glyphs are made lazily at 1000 units to the em
 * and cached per code. derive copies the font with a new size, which is applied only when drawing
 * and measuring, through adjustTransform and the size / 1000 factors.
 */
package com.solvalio.render.font;

import com.solvalio.core.text.TextSearch;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.RenderContext;
import com.solvalio.render.font.encoding.SimpleEncoding;
import com.solvalio.render.target.RenderTarget;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * A font with one-byte codes whose glyphs come from a Java font: the standard 14 fonts, TrueType
 * fonts (the embedded program when Java loads it) and Type1 and CFF fonts, which are shown with a
 * Java font of close style. Glyphs are placed by the PDF's widths where it gives them, else by the
 * Java font's own.
 */
public class SimpleFont extends FontBase implements Cloneable {
	/**
	 * Identity transform with antialiasing and fractional metrics, so glyph advances are not
	 * rounded to whole units.
	 */
	protected static final FontRenderContext frc = new FontRenderContext(null, true, true);

	/** The glyph source, at 1000 units to the em. */
	protected Font javaFont;
	/**
	 * Set only when a font program from the PDF was loaded.
	 */
	protected boolean embedded;
	/** The embedded TrueType program's code to glyph map, read when first needed. */
	private int[] gids;
	/**
	 * The raw FontFile2 bytes, kept without complete's additions so that cmap reads the font's own
	 * tables; null when no TrueType program loaded.
	 */
	private byte[] program;
	protected SimpleEncoding encoding;
	/**
	 * Text size in text space units; 1 until derive sets it.
	 */
	protected float size = 1;
	private int type = 1;
	private CMapParser toUnicode;
	/**
	 * Outlines are stored at 1000 units, so every entry holds for any size.
	 */
	private Hashtable glyphs = new Hashtable();

	protected SimpleFont(String name, SimpleEncoding encoding) {
		super(name, encoding);
		this.encoding = encoding;
	}

	/**
	 * A standard font, or the fallback for a missing one, by name.
	 */
	public SimpleFont(String name) {
		// Standard fonts take their encoding from the name, and the Java font is chosen by style
		// alone.
		this(name, new SimpleEncoding(name));
		javaFont = styleFont(name, null);
	}

	/**
	 * A Type1, MMType1 or TrueType font dictionary.
	 */
	public SimpleFont(PdfDictionary font) throws PdfException {
		// encoding is null until readEncoding runs. loadDescriptor comes first but only chooses
		// the Java font, so nothing reads the encoding yet.
		this(baseName(font), null);
		if (font.get("Subtype").isName("TrueType")) //$NON-NLS-1$ //$NON-NLS-2$
			type = 2;
		loadDescriptor((PdfDictionary) font.get("FontDescriptor")); //$NON-NLS-1$
		// fontName is the BaseFont with any subset tag stripped, and it serves as the base
		// encoding when Encoding names none.
		readEncoding(font.get("Encoding"), fontName); //$NON-NLS-1$
		readWidths(font);
		readToUnicode(font);
	}

	/**
	 * Reads the font's ToUnicode CMap, when it has one.
	 */
	protected void readToUnicode(PdfDictionary font) throws PdfException {
		if (font.get("ToUnicode") instanceof PdfStream) //$NON-NLS-1$
			toUnicode = new CMapParser(new ByteArrayInputStream(((PdfStream) font.get("ToUnicode")).getData())); //$NON-NLS-1$
	}

	/**
	 * Through the ToUnicode CMap first, then through the encoding.
	 */
	public String toUnicode(char code) {
		String text = toUnicode == null ? null : toUnicode.toUnicode(code);
		// A code with no ToUnicode entry falls back to the encoding; 0 from the encoding means no
		// character, so the result is null.
		if (text == null && encoding != null && encoding.getUnicode(code) != 0)
			text = String.valueOf(encoding.getUnicode(code));
		return text;
	}

	/**
	 * The BaseFont name without a subset prefix such as ABCDEF+.
	 */
	protected static String baseName(PdfDictionary font) throws PdfException {
		PdfObject base = font.get("BaseFont"); //$NON-NLS-1$
		String name = base instanceof PdfName ? ((PdfName) base).getName() : "Unnamed"; //$NON-NLS-1$
		int plus = name.indexOf('+');
		// Only a plus at index 6 marks a subset tag: ABCDEF+Name gives Name, while a plus anywhere
		// else stays in the name.
		return plus == 6 ? name.substring(7) : name;
	}

	/**
	 * Reads the descriptor and takes the embedded TrueType program when Java can load it, or else a
	 * Java font of the style the name and flags describe.
	 */
	protected void loadDescriptor(PdfDictionary desc) throws PdfException {
		if (desc != null) {
			descriptor = new FontDescriptor(desc);
			// A positive MissingWidth is passed on as the default width; 0 leaves the default
			// unchanged.
			if (descriptor.getMissingWidth() > 0)
				setDefaultWidth(descriptor.getMissingWidth());
			if (descriptor.getTrueType() != null) {
				try {
					program = descriptor.getTrueType().getData();
					// The program goes through complete first. deriveFont(1000) puts glyph space
					// at 1000 units to the em, the scale every other method divides by.
					javaFont = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(complete(program))).deriveFont(1000.0F);
					embedded = true;
					return;
				} catch (Exception e) {
					// Clearing program keeps createGlyph from mapping codes through the tables of
					// a font that did not load.
					program = null;
				}
			}
			if (descriptor.getType1() != null) {
				try {
					// Same 1000-unit scale for an embedded Type 1 program.
					javaFont = Font.createFont(Font.TYPE1_FONT, new ByteArrayInputStream(descriptor.getType1().getData())).deriveFont(1000.0F);
					embedded = true;
					return;
				} catch (Exception e) {
				}
			}
		}
		// Reached when there is no descriptor or no embedded program loaded; descriptor may be
		// null here.
		javaFont = styleFont(fontName, descriptor);
	}

	/**
	 * A Java font of close style: monospaced, serif or sans serif, bold and italic as the name or
	 * the descriptor says.
	 */
	protected static Font styleFont(String name, FontDescriptor desc) {
		String n = name.toLowerCase();
		String family = "SansSerif"; //$NON-NLS-1$
		// && binds tighter than ||, so descriptor flags count only when a descriptor exists, and a
		// name match alone is enough. A name holding serif and also sans stays sans serif, and
		// Symbol is drawn as serif.
		if (n.indexOf("courier") >= 0 || n.indexOf("mono") >= 0 || desc != null //$NON-NLS-1$ //$NON-NLS-2$
				&& desc.hasFlag(FontDescriptor.FIXED_PITCH))
			family = "Monospaced"; //$NON-NLS-1$
		else if (n.indexOf("times") >= 0 || n.indexOf("roman") >= 0 || n.startsWith("symbol") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				|| n.indexOf("serif") >= 0 && n.indexOf("sans") < 0 || desc != null //$NON-NLS-1$ //$NON-NLS-2$
				&& desc.hasFlag(FontDescriptor.SERIF))
			family = "Serif"; //$NON-NLS-1$
		// Example: Helvetica-BoldOblique gives SansSerif with bold here and italic below;
		// Courier-Bold gives Monospaced bold.
		int style = n.indexOf("bold") >= 0 || n.indexOf("black") >= 0 || n.indexOf("heavy") >= 0 || desc != null //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& desc.isBold() ? Font.BOLD : Font.PLAIN;
		if (n.indexOf("italic") >= 0 || n.indexOf("oblique") >= 0 || desc != null //$NON-NLS-1$ //$NON-NLS-2$
				&& desc.hasFlag(FontDescriptor.ITALIC))
			style |= Font.ITALIC;
		return new Font(family, style, 1000);
	}

	/**
	 * A name, or a dictionary of BaseEncoding and Differences; the base is used when neither names
	 * one.
	 */
	private void readEncoding(PdfObject enc, String base) throws PdfException {
		// Precedence: an Encoding name first, then the dictionary's BaseEncoding, then the font's
		// own name.
		if (enc instanceof PdfName)
			base = ((PdfName) enc).getName();
		else if (enc instanceof PdfDictionary && ((PdfDictionary) enc).get("BaseEncoding") instanceof PdfName) //$NON-NLS-1$
			base = ((PdfName) ((PdfDictionary) enc).get("BaseEncoding")).getName(); //$NON-NLS-1$
		encoding = new SimpleEncoding(base);
		// Both fields refer to one object, so the Differences applied next show through either of
		// them.
		fontEncoding = encoding;
		if (enc instanceof PdfDictionary && ((PdfDictionary) enc).get("Differences") instanceof PdfArray) //$NON-NLS-1$
			encoding.applyDifferences((PdfArray) ((PdfDictionary) enc).get("Differences")); //$NON-NLS-1$
	}

	/**
	 * FirstChar, LastChar and Widths, each width multiplied by scale.
	 */
	protected void readWidths(PdfDictionary font, double scale) throws PdfException {
		PdfObject w = font.get("Widths"); //$NON-NLS-1$
		if (w instanceof PdfArray) {
			PdfArray array = (PdfArray) w;
			double[] widths = new double[array.size()];
			for (int i = 0; i < widths.length; i++)
				widths[i] = com.solvalio.pdf.util.GeometryUtil.toDouble(array.get(i)) * scale;
			// LastChar is not read: the range ends where Widths does, so FirstChar 32 with 95
			// widths covers 32 to 126. A missing FirstChar starts at 0.
			int first = font.get("FirstChar") == null ? 0 : font.get("FirstChar").intValue(); //$NON-NLS-1$ //$NON-NLS-2$
			setWidthTable(first, first + widths.length - 1, widths);
		}
	}

	private void readWidths(PdfDictionary font) throws PdfException {
		readWidths(font, 1);
	}

	/**
	 * The copy takes the new size only; glyphs are made at 1000 units, so nothing tied to the size
	 * has to be rebuilt.
	 */
	public FontBase derive(float size) {
		try {
			SimpleFont font = (SimpleFont) clone();
			font.size = size;
			return font;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public float getScale() {
		return size;
	}

	/**
	 * The glyph of a code at 1000 units, y down. An embedded TrueType program is looked up through
	 * its own cmap: the Unicode table with the encoding's character unless the font is symbolic,
	 * then the Windows symbol table with the code or F000 plus it, then the Mac Roman table.
	 */
	protected GlyphVector createGlyph(char code) {
		// The encoding's Unicode value for the code, 0 when there is none.
		char c = encoding == null ? 0 : encoding.getUnicode(code);
		// Codes above 255 never index the 256-entry gid table; they go straight to a lookup by
		// character.
		if (program != null && code < 256) {
			// Built once, at the first glyph request, for all 256 codes. program is only set when
			// a descriptor exists, so descriptor is not null here.
			if (gids == null) {
				int[] unicode = cmap(program, 3, 1);
				int[] symbol = cmap(program, 3, 0);
				int[] mac = cmap(program, 1, 0);
				boolean symbolic = descriptor.hasFlag(FontDescriptor.SYMBOLIC);
				gids = new int[256];
				for (int i = 0; i < 256; i++) {
					char u = encoding == null ? 0 : encoding.getUnicode(i);
					if (unicode != null && !symbolic && u != 0)
						gids[i] = unicode[u];
					// Example: code 0x41 tries entry 0x41, then 0xF041.
					if (gids[i] == 0 && symbol != null)
						gids[i] = symbol[i] != 0 ? symbol[i] : symbol[0xF000 | i];
					if (gids[i] == 0 && mac != null)
						gids[i] = mac[i];
					// Last resort: a symbolic font still tries the Unicode table when the others
					// gave glyph 0.
					if (gids[i] == 0 && unicode != null && u != 0)
						gids[i] = unicode[u];
				}
			}
			// Glyph 0 means no mapping, so the code falls back to a lookup by character in the
			// Java font.
			if (gids[code] != 0)
				return javaFont.createGlyphVector(frc, new int[] { gids[code] });
		}
		// With no encoding value, the raw code is used as the character.
		return javaFont.createGlyphVector(frc, new char[] { c == 0 ? code : c });
	}

	/**
	 * The code to glyph map (formats 0, 4 and 6) of a TrueType program's cmap subtable for a
	 * platform and encoding, or null when it has none.
	 */
	static int[] cmap(byte[] ttf, int platform, int encodingId) {
		// Walks the table directory: the table count is at offset 4, then 16-byte records start at
		// offset 12, each with the tag first and the table offset at +8.
		for (int i = 0; i < u16(ttf, 4); i++) {
			if (!new String(ttf, 12 + 16 * i, 4).equals("cmap")) //$NON-NLS-1$
				continue;
			int table = u32(ttf, 12 + 16 * i + 8);
			// cmap header: the subtable count is at +2, then come 8-byte records of platform,
			// encoding and subtable offset counted from the table start.
			for (int j = 0; j < u16(ttf, table + 2); j++) {
				int record = table + 4 + 8 * j;
				if (u16(ttf, record) != platform || u16(ttf, record + 2) != encodingId)
					continue;
				int sub = table + u32(ttf, record + 4);
				// Covers every 16-bit code; entries left unmapped stay 0, the missing glyph.
				int[] map = new int[65536];
				int format = u16(ttf, sub);
				if (format == 0) {
					// Format 0: one glyph byte per code 0 to 255, starting at +6.
					for (int c = 0; c < 256; c++)
						map[c] = ttf[sub + 6 + c] & 0xFF;
				} else if (format == 6) {
					// Format 6: first code at +6, entry count at +8, then 16-bit glyph ids from
					// +10.
					for (int c = 0; c < u16(ttf, sub + 8); c++)
						map[(u16(ttf, sub + 6) + c) & 0xFFFF] = u16(ttf, sub + 10 + 2 * c);
				} else if (format == 4) {
					// Format 4: segment count times two at +6, then parallel arrays of end codes
					// (from +14), start codes after a 2-byte pad, deltas and range offsets, each
					// segX2 bytes long.
					int segX2 = u16(ttf, sub + 6);
					for (int s = 0; s < segX2 / 2; s++) {
						int end = u16(ttf, sub + 14 + 2 * s);
						int start = u16(ttf, sub + 16 + segX2 + 2 * s);
						int delta = u16(ttf, sub + 16 + 2 * segX2 + 2 * s);
						int rangeAt = sub + 16 + 3 * segX2 + 2 * s;
						int range = u16(ttf, rangeAt);
						// Code 0xFFFF is never mapped; the bound also ends the terminating
						// segment.
						for (int c = start; c <= end && c < 0xFFFF; c++) {
							// A zero range offset maps by code plus delta; otherwise the offset is
							// counted from its own position into the glyph array. Example: start
							// 0x20, end 0x7E, delta 0xFFE3, offset 0: code 0x41 gives (0x41 +
							// 0xFFE3) & 0xFFFF = 0x24.
							int gid = range == 0 ? c : u16(ttf, rangeAt + range + 2 * (c - start));
							map[c] = gid == 0 ? 0 : (gid + delta) & 0xFFFF;
						}
					}
				}
				// Only the first matching record is used; a format not handled here returns an
				// all-zero map, not null.
				return map;
			}
		}
		return null;
	}

	/**
	 * The program with the tables that subsets often leave out and without which Java does not draw
	 * it: a name table with a family and a full name (IDs 1 and 4, on one string), and a cmap that
	 * maps nothing, as glyphs are then taken by index.
	 */
	static byte[] complete(byte[] ttf) {
		String names = "\0\0\0\2\0\36\0\3\0\1\4\11\0\1\0\20\0\0\0\3\0\1\4\11\0\4\0\20\0\0\0E\0m\0b\0e\0d\0d\0e\0d"; //$NON-NLS-1$
		String map = "\0\0\0\1\0\3\0\1\0\0\0\14\0\4\0\30\0\0\0\2\0\2\0\0\0\0\377\377\0\0\377\377\0\1\0\0"; //$NON-NLS-1$
		// name is added before cmap, and each only when the program lacks that tag, so a cmap or
		// name table already present is kept.
		return addTable(addTable(ttf, "name", names), "cmap", map); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The program with a table added at its end, unless it has one of that tag.
	 */
	private static byte[] addTable(byte[] ttf, String tag, String table) {
		int tables = u16(ttf, 4);
		// End of the directory: a 12-byte header plus 16 bytes per record; the new record goes
		// here.
		int directory = 12 + 16 * tables;
		for (int i = 0; i < tables; i++)
			if (new String(ttf, 12 + 16 * i, 4).equals(tag))
				return ttf;
		// Adding a record moves all data 16 bytes later, and the new table starts at the next
		// 4-byte boundary after that; + binds tighter than &. Example: 1001 bytes gives (1001 +
		// 19) & ~3 = 1020.
		int at = ttf.length + 16 + 3 & ~3;
		ByteBuffer out = ByteBuffer.allocate(at + table.length());
		// Copies the header and the old records; the table count at offset 4 goes up by one.
		out.put(ttf, 0, directory).putShort(4, (short) (tables + 1));
		// Each old table offset is raised by 16 to account for the inserted record.
		for (int i = 0; i < tables; i++)
			out.putInt(12 + 16 * i + 8, u32(ttf, 12 + 16 * i + 8) + 16);
		// New record: tag, checksum 0, offset and length. The relative puts start at the end of
		// the directory, where the first copy left the position.
		out.put(tag.getBytes()).putInt(0).putInt(at).putInt(table.length());
		// Then the old data after the directory, and a jump to the aligned start; the skipped
		// bytes stay 0 as allocate leaves them.
		out.put(ttf, directory, ttf.length - directory).position(at);
		// ISO-8859-1 writes one byte per char, so the length stored in the record equals the bytes
		// written.
		return out.put(table.getBytes(StandardCharsets.ISO_8859_1)).array();
	}

	private static int u16(byte[] b, int at) {
		// Big-endian; a read that would run past the end returns 0 instead of throwing.
		return at + 1 < b.length ? (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF : 0;
	}

	private static int u32(byte[] b, int at) {
		return u16(b, at) << 16 | u16(b, at + 2);
	}

	private GlyphVector glyph(char code) {
		// One glyph vector per code, created on first use.
		Character key = new Character(code);
		GlyphVector gv = (GlyphVector) glyphs.get(key);
		if (gv == null) {
			gv = createGlyph(code);
			glyphs.put(key, gv);
		}
		return gv;
	}

	/**
	 * Draws the codes one after another from the origin of the text matrix, at the font's size,
	 * through the target, and returns their advance.
	 */
	public double drawChars(char[] chars, RenderContext rcontext, RenderTarget rtarget, Stroke strokePattern,
			AffineTransform textMatrix) {
		double advance = 0;
		for (int i = 0; i < chars.length; i++) {
			// Each glyph starts at the text matrix shifted by the advance so far, in text space.
			AffineTransform at = new AffineTransform(textMatrix);
			at.translate(advance, 0);
			Shape outline = glyph(chars[i]).getGlyphOutline(0);
			// adjustTransform applies the size and the y flip to the 1000-unit outline.
			rtarget.drawGlyph(rcontext, adjustTransform(at).createTransformedShape(outline), strokePattern);
			// Example: at size 12, a glyph 500 units wide moves the next one by 6.
			advance += getGlyphWidth(chars[i]);
		}
		return advance;
	}

	public double measureChars(char[] chars, RenderTarget rtarget) {
		double width = 0;
		for (int i = 0; i < chars.length; i++)
			width += getGlyphWidth(chars[i]);
		return width;
	}

	/**
	 * The advance of a code at the font's size: the PDF's width, else the Java glyph's.
	 */
	public double getGlyphWidth(char c) {
		// The Java advance is scaled from 1000 units to the size, so 600 at size 10 gives 6, and
		// getCharWidth decides whether the PDF's width replaces it.
		return getCharWidth(c, glyph(c).getGlyphMetrics(0).getAdvanceX() * size / 1000);
	}

	public double getAscent() {
		// A descriptor value of 0, which also stands for a missing entry, falls back to the Java
		// font's metrics.
		if (descriptor != null && descriptor.getAscent() != 0)
			return descriptor.getAscent() * size / 1000;
		return javaFont.getLineMetrics("Ag", frc).getAscent() * size / 1000; //$NON-NLS-1$
	}

	public double getDescent() {
		// The descriptor value is negated to match Java's positive descent: Descent -200 at size
		// 10 gives 2.
		if (descriptor != null && descriptor.getDescent() != 0)
			return -descriptor.getDescent() * size / 1000;
		return javaFont.getLineMetrics("Ag", frc).getDescent() * size / 1000; //$NON-NLS-1$
	}

	public double getLineHeight() {
		return getAscent() + getDescent();
	}

	/**
	 * Text space to glyph space: the font size, per 1000 units, with y turned down as Java glyphs
	 * are.
	 */
	public AffineTransform adjustTransform(AffineTransform at) {
		AffineTransform glyphSpace = new AffineTransform(at);
		// Example: size 12 scales by 0.012 and flips y, so a point 700 units above the baseline in
		// the glyph's terms lands 8.4 units up in text space.
		glyphSpace.scale(size / 1000, -size / 1000);
		return glyphSpace;
	}

	/**
	 * 1 for Type1 and the standard fonts, 2 for TrueType.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Text is searched on the page's extracted text, not per font.
	 */
	public TextSearch search(char[] characters, RenderTarget tgt) {
		return null;
	}

	/**
	 * True for the names of the standard 14 fonts and their common aliases.
	 */
	public static boolean isStandard(String name) {
		// Prefix match, so Helvetica-Bold and Times-Roman count, but a subset name such as
		// ABCDEF+Helvetica does not.
		String[] standard = { "Helvetica", "Times", "Courier", "Symbol", "ZapfDingbats", "Arial" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (int i = 0; i < standard.length; i++)
			if (name.startsWith(standard[i]))
				return true;
		return false;
	}
}
