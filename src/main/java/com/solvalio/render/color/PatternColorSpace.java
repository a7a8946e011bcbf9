/*
 * Wraps an optional base space that gives the colors of uncolored tiling patterns.
 */
package com.solvalio.render.color;

import java.awt.Color;

/**
 * Pattern, with the underlying space that colors uncolored tiling patterns; black when there is
 * none.
 */
public class PatternColorSpace extends ColorSpace {
	private ColorSpace base;

	public PatternColorSpace(ColorSpace base) {
		this.base = base;
	}

	public Color toColor(float[] components) {
		return base == null ? Color.black : base.toColor(components);
	}

	public int getNumComponents() {
		// No base means no components.
		return base == null ? 0 : base.getNumComponents();
	}
}
