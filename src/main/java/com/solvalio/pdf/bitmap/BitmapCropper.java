/*
 * Copies the top-left region of a row-major, byte-per-pixel array row by row into a new, tightly
 * packed array.
 */
package com.solvalio.pdf.bitmap;

/**
 * Cuts regions out of 8-bit pixel arrays.
 */
public class BitmapCropper {

	/**
	 * The top left width x height pixels of pixels, whose rows are sourceWidth long.
	 */
	public static byte[] crop(byte[] pixels, int sourceWidth, int width, int height) {
		byte[] cropped = new byte[width * height];
		for (int y = 0; y < height; y++) {
			System.arraycopy(pixels, y * sourceWidth, cropped, y * width, width);
		}
		return cropped;
	}
}
