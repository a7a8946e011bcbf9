/*
 * Maps every pixel of a YCCK raster to CMYK in a new raster with the same bands; any band past the
 * third, such as K, is copied as read.
 */
package com.solvalio.render.color;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Turns YCCK samples into CMYK: YCbCr goes to RGB, each channel is inverted, and K is kept.
 */
public class RasterConverter {

	public static Raster convert(Raster in) {
		WritableRaster out = in.createCompatibleWritableRaster();
		int[] p = new int[in.getNumBands()];
		for (int y = 0; y < in.getHeight(); y++) {
			for (int x = 0; x < in.getWidth(); x++) {
				in.getPixel(x + in.getMinX(), y + in.getMinY(), p);
				double luma = p[0];
				double cb = p[1] - 128.0;
				double cr = p[2] - 128.0;
				// Example: luma 200 with Cb and Cr both 128 gives RGB 200, 200, 200, and so CMY
				// 55, 55, 55.
				p[0] = 255 - clamp(luma + 1.402 * cr);
				p[1] = 255 - clamp(luma - 0.344136 * cb - 0.714136 * cr);
				p[2] = 255 - clamp(luma + 1.772 * cb);
				out.setPixel(x, y, p);
			}
		}
		return out;
	}

	private static int clamp(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}
}
