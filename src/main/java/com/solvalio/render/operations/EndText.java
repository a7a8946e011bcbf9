/*
 * Draws nothing when rendered; the render context is left unchanged.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * ET: the end of a text object.
 */
public class EndText implements ContentOperation {
	public void render(RenderContext rc) {
	}
}
