/*
 * Wraps a packed RGB array in a source image and lets Java2D draw it stretched onto a new image
 * with bilinear interpolation, so drawImage handles both enlarging and shrinking.
 */
package com.solvalio.pdf.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Scales RGB pixel arrays into images.
 */
public class ImageScaler {

	/**
	 * The sourceWidth x sourceHeight RGB pixels drawn bilinearly onto an image of width x height,
	 * of type TYPE_INT_ARGB when useARGB is true and TYPE_INT_RGB otherwise.
	 */
	public static BufferedImage scale(int[] pixels, int sourceWidth, int sourceHeight, int width, int height,
			boolean useARGB) {
		BufferedImage source = new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_RGB);
		// Rows are contiguous in the array (scan size sourceWidth), so it must hold at least
		// sourceWidth x sourceHeight entries; the RGB source keeps no alpha byte.
		source.setRGB(0, 0, sourceWidth, sourceHeight, pixels, 0, sourceWidth);
		BufferedImage scaled = new BufferedImage(width, height, useARGB ? BufferedImage.TYPE_INT_ARGB
				: BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}
}
