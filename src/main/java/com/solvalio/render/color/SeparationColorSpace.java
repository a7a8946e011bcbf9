/*
 * Resolves a tint list to a Color in two steps: the tints are clamped and sized to the space, then
 * the alternate space reads the tint function's output.
 */
package com.solvalio.render.color;

import java.awt.Color;

/**
 * Separation and DeviceN: the components go through the tint transform into the alternate
 * space. A space whose colorants are all None paints nothing.
 */
public class SeparationColorSpace extends ColorSpace {
	/**
	 * Alpha 0, so painting with it leaves the page unchanged.
	 */
	private static final Color transparent = new Color(0, 0, 0, 0);

	private int numComponents;
	private ColorSpace alternate;
	private PdfFunction tintTransform;
	private boolean none;

	public SeparationColorSpace(int numComponents, ColorSpace alternate, PdfFunction tintTransform, boolean none) {
		this.numComponents = numComponents;
		this.alternate = alternate;
		this.tintTransform = tintTransform;
		this.none = none;
	}

	public Color toColor(float[] components) {
		if (none)
			return transparent;
		// Sized to numComponents, so missing inputs stay 0 and surplus inputs are dropped; the
		// function always gets its expected count.
		float[] tints = new float[numComponents];
		for (int i = 0; i < tints.length && i < components.length; i++)
			tints[i] = clamp(components[i]);
		return alternate.toColor(tintTransform.evaluate(tints));
	}

	public int getNumComponents() {
		return numComponents;
	}
}
