/*
 * Two static values for page output: an export flag that isExportMode returns exactly as
 * setExportMode last stored it, and getRenderOptions, which only forwards
 * RenderSettings.isAntialiased.
 */
package com.solvalio.core;

/**
 * Process-wide state of page output.
 */
public class Settings {
	private static boolean exportMode;

	/**
	 * True while a page is rendered for an image file rather than the screen or a printer.
	 */
	public static boolean isExportMode() {
		return exportMode;
	}

	public static void setExportMode(boolean exportMode) {
		Settings.exportMode = exportMode;
	}

	/**
	 * Whether annotations other than form fields are drawn on rendered images: with
	 * antialiasing, as on screen.
	 */
	public static boolean getRenderOptions() {
		return RenderSettings.isAntialiased();
	}
}
