package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;
import com.solvalio.shading.ShadingPaint;

import java.awt.Shape;

/**
 * sh: the shading fills the current clip; without a clip nothing is drawn.
 */
public class ShadingOperation implements ContentOperation {
	private ShadingPaint paint;

	public ShadingOperation(ShadingPaint paint) {
		this.paint = paint;
	}

	public void render(RenderContext rc) {
		Shape clip = rc.graphics.getClip();
		if (paint != null && clip != null)
			paint.fillShape(rc.graphics, clip, rc.graphics.getTransform());
	}
}
