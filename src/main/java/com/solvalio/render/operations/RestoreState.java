/*
 * Render pops the drawing state the render context saved, pairing with SaveState.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * Q: restores the drawing state saved by the matching q.
 */
public class RestoreState implements ContentOperation {
	public void render(RenderContext rc) {
		rc.restoreState();
	}
}
