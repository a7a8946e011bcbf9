/*
 * Converts a raster of color space samples to an RGB image, one pixel at a time, through the
 * space's toColor.
 */
package com.solvalio.i.jpeg;

import com.solvalio.render.color.ColorSpace;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Makes images from rasters of color space samples.
 */
public class RasterImages {

	/**
	 * An RGB image of the raster, each pixel through the color space's toColor after the Decode
	 * array (when not null) maps its samples.
	 */
	public static BufferedImage create(Raster raster, int bitsPerComponent, double[] decode, ColorSpace colorSpace) {
		int numComponents = raster.getNumBands();
		// Full scale for the bit depth: with 8 bits, max is 255 and a sample of 128 becomes about
		// 0.502.
		float max = (1 << bitsPerComponent) - 1;
		BufferedImage image = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_RGB);
		int[] pixel = new int[numComponents];
		float[] components = new float[numComponents];
		for (int y = 0; y < raster.getHeight(); y++) {
			for (int x = 0; x < raster.getWidth(); x++) {
				// Offsets by the raster's minimum corner, which need not be 0, while the image is
				// written from 0.
				raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixel);
				for (int c = 0; c < numComponents; c++) {
					components[c] = pixel[c] / max;
					if (decode != null && decode.length > 2 * c + 1) {
						components[c] = (float) (decode[2 * c] + components[c] * (decode[2 * c + 1] - decode[2 * c]));
					}
				}
				image.setRGB(x, y, colorSpace.toColor(components).getRGB());
			}
		}
		return image;
	}
}
