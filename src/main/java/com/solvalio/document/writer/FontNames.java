/*
 * Picks one of the standard 14 PDF font names for an AWT font by family name and style, or null
 * for a family it does not know.
 */
package com.solvalio.document.writer;

import java.awt.Font;

/**
 * Maps Java fonts to the standard 14 PDF fonts.
 */
public class FontNames {
	private FontNames() {
	}

	/**
	 * The standard font's PostScript name, or null when the font is none of them. Serif fonts map
	 * to Times, monospaced ones to Courier, the sans-serif ones to Helvetica.
	 */
	public static String resolve(Font font) {
		// Matching ignores case, and times, courier and helvetica match as prefixes, so "Times New
		// Roman" maps to Times. The other names must match exactly, so "DialogInput" gives null.
		String name = font.getName().toLowerCase();
		if (name.equals("symbol")) { //$NON-NLS-1$
			return "Symbol"; //$NON-NLS-1$
		}
		if (name.equals("zapfdingbats")) { //$NON-NLS-1$
			return "ZapfDingbats"; //$NON-NLS-1$
		}
		String[] styles;
		if (name.startsWith("times") || name.equals("serif")) { //$NON-NLS-1$ //$NON-NLS-2$
			styles = new String[] { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else if (name.startsWith("courier") || name.equals("monospaced")) { //$NON-NLS-1$ //$NON-NLS-2$
			styles = new String[] { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else if (name.startsWith("helvetica") || name.equals("sansserif") || name.equals("dialog") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				|| name.equals("arial")) { //$NON-NLS-1$
			styles = new String[] { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			return null;
		}
		// Bold adds 1 and italic 2, so a bold italic Arial gives index 3, Helvetica-BoldOblique.
		return styles[(font.isBold() ? 1 : 0) + (font.isItalic() ? 2 : 0)];
	}
}
