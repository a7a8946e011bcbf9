package com.solvalio.render.operations;

import com.solvalio.render.GraphicsState;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;

/**
 * Tj, ' and ": a string shown with the text state current when it was parsed. Glyphs are drawn
 * with the fonts, which come with rendering.
 */
public class ShowTextOperation implements ContentOperation {
	private String text;
	private GraphicsState state;
	private OptionalContent optionalContent;

	public ShowTextOperation(String text, GraphicsState state, OptionalContent oc) {
		this.text = text;
		this.state = new GraphicsState(state);
		optionalContent = oc;
	}

	public void render(RenderContext rc) {
	}
}
