package com.solvalio.render.operations;

import com.solvalio.render.GraphicsState;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;
import com.solvalio.render.TextState;
import com.solvalio.render.font.FontBase;
import com.solvalio.render.target.RenderTarget;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Shows a string (Tj, ' and "): each code's glyph is placed at its offset along the line, and the
 * text matrix of the live state moves past the string by the glyph widths and the character and
 * word spacing, scaled horizontally.
 */
public class ShowTextOperation implements ContentOperation, RenderTarget {
	private GraphicsState state;
	private OptionalContent optionalContent;
	private char[] codes;
	private double[] offsets;

	public ShowTextOperation(String text, GraphicsState state, OptionalContent oc) {
		this.state = new GraphicsState(state);
		optionalContent = oc;
		TextState ts = state.getTextState();
		FontBase font = ts.font;
		codes = font == null ? new char[0] : font.toCodes(text.toCharArray());
		offsets = new double[codes.length];
		double position = 0;
		for (int i = 0; i < codes.length; i++) {
			offsets[i] = position;
			double spacing = ts.charSpacing + (codes[i] == 32 && font.getType() != 0 ? ts.wordSpacing : 0);
			// vertical writing advances down by the em; horizontal by the width
			if (font.isVertical())
				position += spacing - font.getScale();
			else
				position += (font.getGlyphWidth(codes[i]) + spacing) * ts.horizontalScale;
		}
		if (font != null && font.isVertical())
			ts.textMatrix.translate(0, position);
		else
			ts.textMatrix.translate(position, 0);
	}

	public void render(RenderContext rc) {
		TextState ts = state.getTextState();
		if (optionalContent != null && !optionalContent.isOn() || ts.renderMode == 3)
			return;
		Stroke stroke = state.createStroke();
		for (int i = 0; i < codes.length; i++) {
			AffineTransform at = new AffineTransform(state.getTransform());
			at.concatenate(ts.textMatrix);
			if (ts.font.isVertical())
				at.translate(-ts.font.getGlyphWidth(codes[i]) / 2, offsets[i] - 0.88 * ts.font.getScale());
			else
				at.translate(offsets[i], 0);
			at.concatenate(new AffineTransform(ts.horizontalScale, 0, 0, 1, 0, ts.rise));
			ts.font.drawChars(new char[] { codes[i] }, rc, this, stroke, at);
		}
	}

	/**
	 * Render modes: 0 fill, 1 stroke, 2 both, 3 neither; 4 to 7 the same and also add the glyph
	 * to the text clip.
	 */
	public void drawGlyph(RenderContext rc, Shape outline, Stroke stroke) {
		int mode = state.getTextState().renderMode;
		if (mode % 4 == 0 || mode % 4 == 2)
			rc.fill(outline);
		if (mode % 4 == 1 || mode % 4 == 2)
			rc.stroke(outline, stroke);
		if (mode >= 4)
			rc.addTextClip(outline);
	}
}
