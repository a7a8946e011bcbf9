/*
 * Render asks the render context to apply the text clip built up from drawGlyph's addTextClip
 * calls.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * ET in a clipping render mode: the text shown since BT is added to the clip.
 */
public class TextClip implements ContentOperation {
	public void render(RenderContext rc) {
		rc.clipText();
	}
}
