/*
 * Records a Type 3 glyph's width, and for d1 its bounding box, which is null when built from d0;
 * render draws nothing.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

import java.awt.geom.Rectangle2D;

/**
 * d0 and d1: the width of a Type 3 glyph, and with d1 its bounding box.
 */
public class Type3GlyphOperation implements ContentOperation {
	private double width;
	private Rectangle2D bounds;

	public Type3GlyphOperation(double width) {
		this.width = width;
	}

	public Type3GlyphOperation(double width, Rectangle2D bounds) {
		this.width = width;
		this.bounds = bounds;
	}

	public void render(RenderContext rc) {
	}
}
