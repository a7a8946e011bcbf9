/*
 * Builds a paint operation from a path-painting operator name, deciding once at construction
 * whether to close, fill and stroke and which winding rule to use; render then fills before
 * stroking, and skips both while its optional content is off.
 */
package com.solvalio.render.operations;

import com.solvalio.pdf.objects.Operator;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;

import java.awt.BasicStroke;
import java.awt.geom.GeneralPath;

/**
 * A painted path in page space: S and s stroke, f, F and f* fill, B, B*, b and b* do both; s, b
 * and b* close the path first, and the starred operators fill by the even-odd rule.
 */
public class PathPaintOperation implements ContentOperation {
	private GeneralPath path;
	private boolean fill;
	private boolean stroke;
	private BasicStroke lineStyle;
	private OptionalContent optionalContent;

	public PathPaintOperation(GeneralPath path, Operator operator, GraphicsState state, OptionalContent oc) {
		String name = operator.getName();
		// The path is kept as given, not copied, so the closing and winding rule set below also
		// change the caller's path.
		this.path = path;
		if (name.equals("s") || name.equals("b") || name.equals("b*")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			path.closePath();
		path.setWindingRule(name.endsWith("*") ? GeneralPath.WIND_EVEN_ODD : GeneralPath.WIND_NON_ZERO); //$NON-NLS-1$
		// Examples: f, F and f* fill only, S strokes only, B and b* do both.
		stroke = !name.startsWith("f") && !name.startsWith("F"); //$NON-NLS-1$ //$NON-NLS-2$
		// equalsIgnoreCase makes both S and s stroke-only; every other name fills.
		fill = !name.equalsIgnoreCase("s"); //$NON-NLS-1$
		// The line style is taken from the state now, so later changes to width or dash do not
		// reach this path.
		lineStyle = state.createStroke();
		optionalContent = oc;
	}

	public void render(RenderContext rc) {
		if (optionalContent != null && !optionalContent.isOn())
			return;
		// Filling first lets the stroke draw over the edge of the fill.
		if (fill)
			rc.fill(path);
		if (stroke)
			rc.stroke(path, lineStyle);
	}
}
