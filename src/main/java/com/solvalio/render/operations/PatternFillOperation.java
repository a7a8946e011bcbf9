/*
 * When rendered, hands a colour to a tiling pattern so an uncolored pattern paints in it; it draws
 * nothing itself.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;
import com.solvalio.shading.TilingPattern;

import java.awt.Color;

/**
 * Gives an uncolored tiling pattern the color it is drawn in.
 */
public class PatternFillOperation implements ContentOperation {
	private TilingPattern pattern;
	private Color color;

	public PatternFillOperation(TilingPattern pattern, Color color) {
		this.pattern = pattern;
		this.color = color;
	}

	public void render(RenderContext rc) {
		// This sets state on a shared pattern, so it must render before the fill that uses the
		// pattern.
		pattern.setColor(color);
	}
}
