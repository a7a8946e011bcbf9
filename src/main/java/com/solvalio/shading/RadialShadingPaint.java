/*
 * Colours a radial shading by solving for the parameter s of the circle through each point. The
 * result goes through the inherited colorFor, so the colour table, extension and background all
 * come from AxialShadingPaint.
 */
package com.solvalio.shading;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.page.PageContext;

import java.awt.geom.AffineTransform;

/**
 * Paint for a radial shading (type 3): circles blend from x0 y0 r0 to x1 y1 r1 of Coords, and a
 * point takes the colour of the largest circle through it, as the axial shading does for s.
 */
public class RadialShadingPaint extends AxialShadingPaint {

	public RadialShadingPaint(PdfDictionary shading, PageContext rc, ColorSpace colorSpace, AffineTransform matrix)
			throws PdfException {
		super(shading, rc, colorSpace, matrix);
	}

	/**
	 * Solves |p - c(s)| = r(s) for the circle centre c(s) and radius r(s) moving with s, and takes the
	 * larger root that has r(s) >= 0 and lies in 0..1 or on an extended side.
	 */
	protected int colorAt(double x, double y) {
		// With p taken relative to x0 y0, the centre is c(s) = s * (cx, cy) and the radius r(s) =
		// r0 + s * dr. Squaring |p - c(s)| = r(s) gives a s^2 - 2 b s + c = 0 with the a, b and c
		// below.
		double cx = coords[3] - coords[0];
		double cy = coords[4] - coords[1];
		double dr = coords[5] - coords[2];
		double px = x - coords[0];
		double py = y - coords[1];
		double a = cx * cx + cy * cy - dr * dr;
		double b = px * cx + py * cy + coords[2] * dr;
		double c = px * px + py * py - coords[2] * coords[2];
		// When a is 0 the equation is linear, -2 b s + c = 0, so s = c / (2b).
		if (a == 0) {
			double s = c / (2 * b);
			return accepts(s) ? colorFor(s) : background;
		}
		double disc = b * b - a * c;
		if (disc < 0)
			return background;
		// The roots (b ± sqrt(disc)) / a are swapped when a is negative so that s1 is the larger.
		// For circles centred at 0 0 with r0 0 and r1 10, the point (5, 0) gives a = -100, b = 0,
		// c = 25 and roots 0.5 and -0.5. s1 = 0.5 has radius 5 and is accepted.
		double s1 = (b + Math.sqrt(disc)) / a;
		double s2 = (b - Math.sqrt(disc)) / a;
		if (s2 > s1) {
			double s = s1;
			s1 = s2;
			s2 = s;
		}
		// The larger root is tried first, so the outer circle wins where two circles cover a
		// point.
		if (accepts(s1))
			return colorFor(s1);
		return accepts(s2) ? colorFor(s2) : background;
	}

	private boolean accepts(double s) {
		// The circle must have a radius of at least 0 and lie in 0..1, or beyond an end that
		// Extend allows.
		return coords[2] + s * (coords[5] - coords[2]) >= 0 && (s >= 0 || extendStart) && (s <= 1 || extendEnd);
	}
}
