/*
 * Stores a CA value and, when rendered, sets it as the render context's stroke alpha for the
 * strokes that follow.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * CA: the stroke alpha.
 */
public class StrokeAlphaOperation implements ContentOperation {
	private float alpha;

	public StrokeAlphaOperation(float alpha) {
		this.alpha = alpha;
	}

	public void render(RenderContext rc) {
		rc.setStrokeAlpha(alpha);
	}
}
