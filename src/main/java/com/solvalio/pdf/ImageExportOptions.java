/*
 * Holds the resolution and image format name for exporting pages, both fixed at construction and
 * read through getters.
 */
package com.solvalio.pdf;

/**
 * Resolution and format for pages written as images.
 */
public class ImageExportOptions {
	private int dpi;
	private String format;

	/**
	 * format is an image format name such as "png", "jpeg" or "tiff".
	 */
	public ImageExportOptions(int dpi, String format) {
		this.dpi = dpi;
		this.format = format;
	}

	public int getDpi() {
		return dpi;
	}

	public String getFormat() {
		return format;
	}
}
