/*
 * Holds the text parameters of a graphics state; the copy constructor duplicates them when the
 * state is saved.
 */
package com.solvalio.render;

import com.solvalio.render.font.FontBase;

import java.awt.geom.AffineTransform;

/**
 * The text parameters of a graphics state, with the text matrix and the start of the current
 * line.
 */
public class TextState {
	public FontBase font;
	public double charSpacing;
	public double wordSpacing;
	/**
	 * 1.0 means 100 percent, no horizontal scaling.
	 */
	public double horizontalScale = 1.0;
	public double leading;
	public int renderMode;
	public double rise;
	public AffineTransform textMatrix = new AffineTransform();
	public AffineTransform lineMatrix = new AffineTransform();

	TextState() {
	}

	TextState(TextState s) {
		font = s.font;
		charSpacing = s.charSpacing;
		wordSpacing = s.wordSpacing;
		horizontalScale = s.horizontalScale;
		leading = s.leading;
		renderMode = s.renderMode;
		rise = s.rise;
		// The matrices are new transforms rather than shared ones, so positioning text in one
		// state leaves the other unchanged.
		textMatrix = new AffineTransform(s.textMatrix);
		lineMatrix = new AffineTransform(s.lineMatrix);
	}

	/**
	 * Render modes 4 to 7 add the text to the clip.
	 */
	public boolean isClipping() {
		return renderMode >= 4 && renderMode <= 7;
	}
}
