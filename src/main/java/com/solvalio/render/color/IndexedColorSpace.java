/*
 * Looks up an index in a table of base-space colors stored as bytes, with n bytes per entry where
 * n is the base's component count.
 */
package com.solvalio.render.color;

import java.awt.Color;

/**
 * Indexed: one component, an index into a table of base-space colors.
 */
public class IndexedColorSpace extends ColorSpace {
	private ColorSpace base;
	private int hival;
	private byte[] lookup;

	public IndexedColorSpace(ColorSpace base, int hival, byte[] lookup) {
		this.base = base;
		this.hival = hival;
		this.lookup = lookup;
	}

	/**
	 * The component is the index itself, not a value in 0..1; an index past the table gives
	 * black.
	 */
	public Color toColor(float[] components) {
		int n = base.getNumComponents();
		// The index is rounded and clamped to 0..hival: with hival 255, 3.6 becomes 4 and -2
		// becomes 0.
		int index = components.length > 0 ? Math.max(0, Math.min(hival, Math.round(components[0]))) : 0;
		// For an RGB base, index 4 reads bytes 12 to 14, so the table must hold at least 15 bytes;
		// each byte is scaled to 0..1 before the base converts it.
		if ((index + 1) * n > lookup.length)
			return Color.black;
		float[] c = new float[n];
		for (int i = 0; i < n; i++)
			c[i] = (lookup[index * n + i] & 0xFF) / 255.0F;
		return base.toColor(c);
	}

	public int getNumComponents() {
		return 1;
	}
}
