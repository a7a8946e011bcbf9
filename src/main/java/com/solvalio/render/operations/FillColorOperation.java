/*
 * Holds the paint chosen while parsing and passes it, null included, to the render context when
 * the operation is drawn.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

import java.awt.Paint;

/**
 * Sets the fill paint; null (a missing pattern) keeps the current one.
 */
public class FillColorOperation implements ContentOperation {
	private Paint paint;

	public FillColorOperation(Paint paint) {
		this.paint = paint;
	}

	public void render(RenderContext rc) {
		rc.setFillColor(paint);
	}
}
