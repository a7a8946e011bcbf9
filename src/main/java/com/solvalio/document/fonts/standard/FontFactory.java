/*
 * Supplies AWT fonts that are used to measure text set in the standard fonts.
 */
package com.solvalio.document.fonts.standard;

import java.awt.Font;

/**
 * Java fonts that stand for the standard PDF fonts, for measuring text written in them.
 */
public class FontFactory {
	private FontFactory() {
	}

	/**
	 * Helvetica at the size, in points.
	 */
	public static Font createFont(float size) {
		// The font is made at size 1 and then derived, since deriveFont takes a float size and
		// keeps fractions.
		return new Font("Helvetica", Font.PLAIN, 1).deriveFont(size); //$NON-NLS-1$
	}
}
