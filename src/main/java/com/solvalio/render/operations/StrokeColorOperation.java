/*
 * Holds the stroke paint chosen when the operator was read and hands it to the render context on
 * render, for the strokes that follow.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

import java.awt.Paint;

/**
 * Sets the stroke paint; null (a missing pattern) keeps the current one.
 */
public class StrokeColorOperation implements ContentOperation {
	private Paint paint;

	public StrokeColorOperation(Paint paint) {
		this.paint = paint;
	}

	public void render(RenderContext rc) {
		rc.setStrokeColor(paint);
	}
}
