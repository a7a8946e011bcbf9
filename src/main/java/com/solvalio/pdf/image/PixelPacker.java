/*
 * Masks every pixel so each colour channel keeps only its top bits: for 5 bits the keep mask is
 * 0xF8 and the pixel mask 0xF8F8F8, which also clears the top byte.
 */
package com.solvalio.pdf.image;

/**
 * Reduces the precision of packed RGB pixels.
 */
public class PixelPacker {

	/**
	 * A copy of the width x height RGB pixels with only the top bitsPerChannel bits of each
	 * channel kept (8 keeps them whole).
	 */
	public static int[] pack(int[] rgb, int width, int height, int bitsPerChannel) {
		int keep = (0xFF << (8 - bitsPerChannel)) & 0xFF;
		int mask = keep << 16 | keep << 8 | keep;
		int[] packed = new int[width * height];
		for (int i = 0; i < packed.length; i++) {
			packed[i] = rgb[i] & mask;
		}
		return packed;
	}
}
