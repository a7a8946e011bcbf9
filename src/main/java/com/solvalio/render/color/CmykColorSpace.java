/*
 * Converts DeviceCMYK components to RGB without a profile, through one shared instance.
 */
package com.solvalio.render.color;

import java.awt.Color;
import java.awt.color.ICC_ColorSpace;

/**
 * DeviceCMYK, converted without a profile: each of red, green and blue is (1 - c)(1 - k) with
 * the matching ink.
 */
public class CmykColorSpace extends ColorSpace {
	private static final CmykColorSpace instance = new CmykColorSpace();

	public static CmykColorSpace getInstance() {
		return instance;
	}

	public Color toColor(float[] components) {
		// Too few components give black instead of an index error.
		if (components.length < 4)
			return Color.black;
		// k here is the light left after black: with c=0, m=0.5, y=1 and k=0.2, the color is (0.8,
		// 0.4, 0).
		float k = 1.0F - clamp(components[3]);
		return new Color((1.0F - clamp(components[0])) * k, (1.0F - clamp(components[1])) * k,
				(1.0F - clamp(components[2])) * k);
	}

	public int getNumComponents() {
		return 4;
	}

	/**
	 * The ICC space for CMYK; null, as the JDK carries no CMYK profile.
	 */
	public ICC_ColorSpace getIccColorSpace() {
		return null;
	}
}
