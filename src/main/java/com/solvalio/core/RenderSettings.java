/*
 * Supplies rendering hints from one static flag, antialiased, which starts true and has no setter
 * here, so shapes and text are drawn antialiased.
 */
package com.solvalio.core;

import java.awt.RenderingHints;

/**
 * How pages are drawn: antialiased, at quality settings.
 */
public class RenderSettings {
	private static boolean antialiased = true;

	public static boolean isAntialiased() {
		return antialiased;
	}

	/**
	 * Fresh hints for a page's Graphics2D, following isAntialiased.
	 */
	public static RenderingHints getRenderingHints() {
		// A new RenderingHints is built on every call, so a caller may change its own copy without
		// touching other pages.
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_ANTIALIASING, antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		hints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return hints;
	}
}
