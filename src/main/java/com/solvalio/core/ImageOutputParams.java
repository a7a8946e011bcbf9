/*
 * Adds nothing to ImageOptions; dpi and format go straight through.
 */
package com.solvalio.core;

/**
 * The image export options under the name ImageExtractor's signatures use.
 */
public class ImageOutputParams extends ImageOptions {
	public ImageOutputParams(int dpi, String format) {
		super(dpi, format);
	}
}
