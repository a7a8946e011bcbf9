/*
 * Downsamples a packed 1-bit bitmap by taking the top-left pixel of each step-by-step block and
 * mapping that bit through decodeMap to one grey byte.
 */
package com.solvalio.pdf.bitmap;

/**
 * Turns 1-bit bitmaps into 8-bit grey pixels.
 */
public class BitmapScaler {

	/**
	 * The grey pixels of a bitmap of width x height (1 bit per pixel, most significant bit first,
	 * rows padded to whole bytes), every step-th pixel of every step-th row, bit b giving grey
	 * decodeMap[b]. The result has ceil(width / step) pixels a row.
	 */
	public static byte[] scale(byte[] bitmap, int width, int height, int[] decodeMap, int step) {
		int rowBytes = (width + 7) / 8;
		int outWidth = (width + step - 1) / step;
		int outHeight = (height + step - 1) / step;
		byte[] grey = new byte[outWidth * outHeight];
		for (int y = 0; y < outHeight; y++) {
			int row = y * step * rowBytes;
			for (int x = 0; x < outWidth; x++) {
				// For step 3, output x = 5 reads source pixel 15: byte 1 of the row, shifted right
				// by 7 - 7 = 0.
				int bit = bitmap[row + x * step / 8] >> (7 - x * step % 8) & 1;
				grey[y * outWidth + x] = (byte) decodeMap[bit];
			}
		}
		return grey;
	}
}
