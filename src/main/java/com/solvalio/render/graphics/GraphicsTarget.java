package com.solvalio.render.graphics;

import java.awt.image.BufferedImage;
import java.awt.geom.AffineTransform;

/**
 * Where decoded images are drawn.
 */
public interface GraphicsTarget {
	/**
	 * Draws the image's unit square through the transform.
	 */
	void drawImage(BufferedImage image, AffineTransform transform);
}
