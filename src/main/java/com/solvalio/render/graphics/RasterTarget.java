/*
 * A render context built on a given image, which it passes to RenderContext.
 */
package com.solvalio.render.graphics;

import com.solvalio.render.RenderContext;

import java.awt.image.BufferedImage;

/**
 * A render context that draws into an image.
 */
public class RasterTarget extends RenderContext {
	public RasterTarget(BufferedImage image) {
		super(image);
	}
}
