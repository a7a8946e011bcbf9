/*
 * Holds a width and height clamped to at least 1, and paints a fresh light grey gray-scale image
 * of that size on each createImage call.
 */
package com.solvalio.i.jpeg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A plain grey image of an image's size, drawn where the image itself cannot be.
 */
public class PlaceholderImage {
	private int width;
	private int height;

	/**
	 * A size below 1 (a missing or broken Width or Height) is taken as 1.
	 */
	public PlaceholderImage(int width, int height) {
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
	}

	public BufferedImage createImage() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.lightGray);
		g.fillRect(0, 0, width, height);
		// Frees the graphics context; the image keeps what was painted.
		g.dispose();
		return image;
	}
}
