/*
 * Holds a fill alpha taken while parsing and sets it on the render context when drawn.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * ca: the fill alpha.
 */
public class FillAlphaOperation implements ContentOperation {
	private float alpha;

	public FillAlphaOperation(float alpha) {
		this.alpha = alpha;
	}

	public void render(RenderContext rc) {
		rc.setFillAlpha(alpha);
	}
}
