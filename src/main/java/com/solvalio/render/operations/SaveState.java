/*
 * Render pushes the render context's drawing state so a later RestoreState can return to it.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * q: saves the drawing state.
 */
public class SaveState implements ContentOperation {
	public void render(RenderContext rc) {
		rc.saveState();
	}
}
