/*
 * Maps a single gray component to an RGB color with equal parts, through one shared instance.
 */
package com.solvalio.render.color;

import java.awt.Color;

/**
 * DeviceGray.
 */
public class GrayColorSpace extends ColorSpace {
	private static final GrayColorSpace instance = new GrayColorSpace();

	public static GrayColorSpace getInstance() {
		return instance;
	}

	public Color toColor(float[] components) {
		// No component gives black.
		if (components.length < 1)
			return Color.black;
		float gray = clamp(components[0]);
		return new Color(gray, gray, gray);
	}

	public int getNumComponents() {
		return 1;
	}
}
