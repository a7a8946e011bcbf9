/*
 * Base type for the color spaces: each turns an array of components into a Java color and reports
 * how many components it expects.
 */
package com.solvalio.render.color;

import java.awt.Color;

/**
 * A PDF color space: turns color components into a Java color.
 */
public abstract class ColorSpace {

	/**
	 * The color for components in the range 0..1.
	 */
	public abstract Color toColor(float[] components);

	public abstract int getNumComponents();

	/**
	 * Clamps a component to 0..1.
	 */
	protected static float clamp(float f) {
		return Math.max(0.0F, Math.min(1.0F, f));
	}
}
