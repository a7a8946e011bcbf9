package com.solvalio.shading;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.page.PageContext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Paint for an radial shading (type 3). The shading is not drawn yet: fillShape draws nothing.
 */
public class RadialShadingPaint extends ShadingPaint {

	public RadialShadingPaint(PdfDictionary shading, PageContext rc, ColorSpace colorSpace, AffineTransform matrix) {
	}

	public void fillShape(Graphics2D g2, Shape shape, AffineTransform at) {
	}
}
