/*
 * Stands for an EMC operator; render draws nothing and leaves the drawing state as it is.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * EMC: the end of a marked-content sequence; it may have no matching start.
 */
public class MarkedContentEnd implements ContentOperation {
	public void render(RenderContext rc) {
	}
}
