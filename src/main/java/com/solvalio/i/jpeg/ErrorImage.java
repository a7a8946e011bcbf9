/*
 * Wraps an image decoded elsewhere so it can stand where an ImageDecoder is expected; its size is
 * that image's, so a null image makes both getters throw.
 */
package com.solvalio.i.jpeg;

import java.awt.image.BufferedImage;

/**
 * Stands in for an image that could not be decoded, showing the given image instead.
 */
public class ErrorImage extends ImageDecoder {
	private BufferedImage image;

	public ErrorImage(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage toImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
