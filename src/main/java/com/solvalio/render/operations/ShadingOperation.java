/*
 * Paints a shading over whatever area is currently clipped, through the render context's fill.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;
import com.solvalio.shading.AxialShadingPaint;
import com.solvalio.shading.ShadingPaint;

import java.awt.Shape;

/**
 * sh: the shading, without its Background, fills the current clip with the fill alpha; without a
 * clip nothing is drawn.
 */
public class ShadingOperation implements ContentOperation {
	private ShadingPaint paint;

	public ShadingOperation(ShadingPaint paint) {
		this.paint = paint;
		// Only axial shadings have their Background switched off; other paints are used as given.
		if (paint instanceof AxialShadingPaint)
			((AxialShadingPaint) paint).ignoreBackground();
	}

	public void render(RenderContext rc) {
		Shape clip = rc.graphics.getClip();
		// Graphics2D returns a null clip when no clip is set, so an unclipped shading fills
		// nothing rather than the whole device.
		if (paint != null && clip != null)
			rc.fill(clip, paint);
	}
}
