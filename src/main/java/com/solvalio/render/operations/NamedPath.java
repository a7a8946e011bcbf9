/*
 * Turns a path into a clip that narrows the graphics clip when rendered, with the winding rule
 * chosen from the operator name.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

import java.awt.geom.GeneralPath;

/**
 * A clip path from W (nonzero winding) or W* (even-odd), in page space.
 */
public class NamedPath implements ContentOperation {
	private GeneralPath path;

	public NamedPath(GeneralPath path, String name) {
		// The path is copied, so later changes to the caller's path and the winding rule set next
		// do not affect each other.
		this.path = new GeneralPath(path);
		// Any name other than W*, null included, gives nonzero winding.
		this.path.setWindingRule("W*".equals(name) ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO); //$NON-NLS-1$
	}

	public void render(RenderContext rc) {
		rc.graphics.clip(path);
	}
}
