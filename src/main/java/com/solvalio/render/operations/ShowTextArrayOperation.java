package com.solvalio.render.operations;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;

/**
 * TJ: strings and position adjustments shown with the text state current when it was parsed.
 * Glyphs are drawn with the fonts, which come with rendering.
 */
public class ShowTextArrayOperation implements ContentOperation {
	private PdfArray text;
	private GraphicsState state;
	private OptionalContent optionalContent;

	public ShowTextArrayOperation(PdfArray text, GraphicsState state, OptionalContent oc) {
		this.text = text;
		this.state = new GraphicsState(state);
		optionalContent = oc;
	}

	public void render(RenderContext rc) {
	}
}
