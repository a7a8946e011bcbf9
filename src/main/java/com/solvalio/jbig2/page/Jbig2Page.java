/*
 * Holds one decoded JBIG2 page's bitmap, keeping and returning the caller's array itself rather
 * than a copy.
 */
package com.solvalio.jbig2.page;

/**
 * One decoded JBIG2 page.
 */
public class Jbig2Page {
	private byte[] bitmapData;

	public Jbig2Page(byte[] bitmapData) {
		this.bitmapData = bitmapData;
	}

	/**
	 * The page bitmap, 1 bit per pixel with 1 black, most significant bit first, each row padded
	 * to a whole byte.
	 */
	public byte[] getBitmapData() {
		return bitmapData;
	}
}
