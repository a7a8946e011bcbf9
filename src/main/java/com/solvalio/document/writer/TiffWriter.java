/*
 * Shortcut that writes an image as TIFF with the given dpi, stored through the standard pixel-size
 * tree in ImageWriter.
 */
package com.solvalio.document.writer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image as TIFF with its resolution.
 */
public class TiffWriter {
	private TiffWriter() {
	}

	public static void write(OutputStream out, BufferedImage image, int xdpi, int ydpi) throws IOException {
		ImageWriter.write(out, image, "tiff", xdpi, ydpi); //$NON-NLS-1$
	}
}
