/*
 * Records the tag of a BMC operator; rendering does nothing, so marked content never changes what
 * is drawn.
 */
package com.solvalio.render.operations;

import com.solvalio.render.GraphicsState;
import com.solvalio.render.RenderContext;

/**
 * BMC: the start of a marked-content sequence with its tag.
 */
public class MarkedContentBegin implements ContentOperation {
	private String tag;

	public MarkedContentBegin(String tag, GraphicsState state) {
		this.tag = tag;
	}

	public void render(RenderContext rc) {
	}
}
