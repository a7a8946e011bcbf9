/*
 * Keeps a blend mode name and sets it on the render context when the operation is drawn.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * The blend mode of an ExtGState for later painting.
 */
public class BlendMode implements ContentOperation {
	private String name;

	public BlendMode(String name) {
		this.name = name;
	}

	public void render(RenderContext rc) {
		rc.setBlendMode(name);
	}
}
