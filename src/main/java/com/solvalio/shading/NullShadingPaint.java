/*
 * Accepts any shape and transform in fillShape and returns at once, leaving the graphics
 * untouched.
 */
package com.solvalio.shading;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Paint for a shading type that is not supported: it draws nothing.
 */
public class NullShadingPaint extends ShadingPaint {

	public void fillShape(Graphics2D g2, Shape shape, AffineTransform at) {
	}
}
