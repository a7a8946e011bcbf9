package com.solvalio.render.target;

import com.solvalio.render.RenderContext;

import java.awt.Shape;
import java.awt.Stroke;

/**
 * Where a font draws, measures and searches its glyphs.
 */
public interface RenderTarget {
	/**
	 * Paints, strokes or clips with a glyph outline given in page space.
	 */
	void drawGlyph(RenderContext rc, Shape outline, Stroke stroke);
}
