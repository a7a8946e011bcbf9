/*
 * Adds nothing to ImageExportOptions; dpi and format pass straight to its constructor.
 */
package com.solvalio.core;

import com.solvalio.pdf.ImageExportOptions;

/**
 * The image export options under the name PdfPage's signatures use.
 */
public class ImageOptions extends ImageExportOptions {
	public ImageOptions(int dpi, String format) {
		super(dpi, format);
	}
}
