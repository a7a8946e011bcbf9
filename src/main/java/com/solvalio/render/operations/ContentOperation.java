/*
 * Implementations apply their parsed step to the given render context.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

/**
 * One drawing step parsed from a content stream.
 */
public interface ContentOperation {
	void render(RenderContext rc);
}
