/*
 * Tells whether a string is one of the blend mode names, using a linear, case-sensitive search of
 * a fixed array; a null name matches nothing.
 */
package com.solvalio.core.graphics;

/**
 * The blend mode names of the PDF specification.
 */
public class BlendModeNames {
	private static final String[] names = { "Normal", "Compatible", "Multiply", "Screen", "Overlay", "Darken", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"Lighten", "ColorDodge", "ColorBurn", "HardLight", "SoftLight", "Difference", "Exclusion", "Hue", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"Saturation", "Color", "Luminosity" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * True for a blend mode name, given without the slash.
	 */
	public static boolean isValidName(String name) {
		for (int i = 0; i < names.length; i++) {
			// equals is called on each stored name, not on the argument, so a null name returns
			// false instead of throwing.
			if (names[i].equals(name))
				return true;
		}
		return false;
	}
}
