/*
 * Reads a FontDescriptor dictionary once, in the constructor, into plain fields that the getters
 * return. Missing numeric entries read as 0, and an embedded font program is kept only when its
 * entry is a stream.
 */
package com.solvalio.render.font;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

/**
 * The metrics and flags of a font's FontDescriptor dictionary.
 */
public class FontDescriptor {
	/**
	 * Bit values of the Flags entry, tested with hasFlag.
	 */
	public static final int FIXED_PITCH = 1;
	public static final int SERIF = 2;
	public static final int SYMBOLIC = 4;
	public static final int ITALIC = 64;
	public static final int FORCE_BOLD = 262144;

	private int flags;
	private double ascent;
	private double descent;
	private int missingWidth;
	private boolean bold;
	private PdfStream trueType;
	private PdfStream type1;

	public FontDescriptor(PdfDictionary desc) throws PdfException {
		flags = intValue(desc.get("Flags")); //$NON-NLS-1$
		ascent = intValue(desc.get("Ascent")); //$NON-NLS-1$
		descent = intValue(desc.get("Descent")); //$NON-NLS-1$
		missingWidth = intValue(desc.get("MissingWidth")); //$NON-NLS-1$
		// Bold when the ForceBold bit is set or the weight is 600 or more; a missing FontWeight
		// reads 0 and so cannot make a font bold by itself.
		bold = (flags & FORCE_BOLD) != 0 || intValue(desc.get("FontWeight")) >= 600; //$NON-NLS-1$
		PdfObject file = desc.get("FontFile2"); //$NON-NLS-1$
		// An entry that is not a stream is ignored and leaves the getter returning null.
		if (file instanceof PdfStream)
			trueType = (PdfStream) file;
		file = desc.get("FontFile"); //$NON-NLS-1$
		if (file instanceof PdfStream)
			type1 = (PdfStream) file;
	}

	private static int intValue(PdfObject o) {
		// A missing entry counts as 0, so callers treat 0 as absent.
		return o == null ? 0 : o.intValue();
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public boolean isBold() {
		return bold;
	}

	/**
	 * In thousandths of the em.
	 */
	public double getAscent() {
		return ascent;
	}

	public double getDescent() {
		return descent;
	}

	public int getMissingWidth() {
		return missingWidth;
	}

	/**
	 * The embedded TrueType program (FontFile2), or null.
	 */
	public PdfStream getTrueType() {
		return trueType;
	}

	/**
	 * The embedded Type 1 program (FontFile), or null.
	 */
	public PdfStream getType1() {
		return type1;
	}
}
