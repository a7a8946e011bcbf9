/*
 * Converts images to ARGB or RGB by drawing them into a new image of that type. When the input
 * already has the type, it is returned as is, so a caller may get back the same object it passed
 * in.
 */
package com.solvalio.core.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Conversions of rendered page images.
 */
public class ImageUtil {
	/**
	 * The image in the ARGB layout Java2D draws fastest, alpha kept.
	 */
	public static BufferedImage toCompatibleImage(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_ARGB)
			return image;
		return copy(image, BufferedImage.TYPE_INT_ARGB, null);
	}

	/**
	 * The image without alpha, transparent parts on white.
	 */
	public static BufferedImage toRgbImage(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_RGB)
			return image;
		return copy(image, BufferedImage.TYPE_INT_RGB, Color.white);
	}

	private static BufferedImage copy(BufferedImage image, int type, Color background) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), type);
		Graphics2D g = result.createGraphics();
		// Only the RGB conversion passes a background; filling it first puts transparent pixels on
		// white instead of black.
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
		}
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}
}
