/*
 * Maps three DeviceRGB components to an opaque AWT Color through one shared instance.
 */
package com.solvalio.render.color;

import java.awt.Color;

/**
 * DeviceRGB.
 */
public class RgbColorSpace extends ColorSpace {
	private static final RgbColorSpace instance = new RgbColorSpace();

	public static RgbColorSpace getInstance() {
		return instance;
	}

	public Color toColor(float[] components) {
		// Fewer than three components give black, and components past the third are ignored.
		if (components.length < 3)
			return Color.black;
		return new Color(clamp(components[0]), clamp(components[1]), clamp(components[2]));
	}

	public int getNumComponents() {
		return 3;
	}
}
