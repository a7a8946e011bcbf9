/*
 * Builds a shading pattern dictionary for an AWT GradientPaint: an axial shading between the
 * paint's two points, its colour interpolated linearly from the first colour to the second. The
 * points' y values are flipped against mediaTop once, at construction. The paint and a resource
 * name are kept alongside, and matches compares two paints field by field.
 */
package com.solvalio.document.writer;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfReal;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Point2D;

/**
 * An axial shading pattern for a GradientPaint given in top-down page space. A cyclic paint is
 * drawn as an acyclic one, extended at both ends.
 */
public class GradientResource extends PdfDictionary {
	private GradientPaint paint;
	private String name;

	/**
	 * prefix is the name until the page names the resource; mediaTop turns the paint's y values
	 * into PDF space.
	 */
	public GradientResource(String prefix, GradientPaint paint, double mediaTop) {
		this.paint = paint;
		name = prefix;

		PdfArray coords = new PdfArray();
		coords.add(new PdfReal(paint.getPoint1().getX()));
		// AWT y grows downward and PDF y upward, so y becomes mediaTop - y: with mediaTop 792, y
		// 100 becomes 692.
		coords.add(new PdfReal(mediaTop - paint.getPoint1().getY()));
		coords.add(new PdfReal(paint.getPoint2().getX()));
		coords.add(new PdfReal(mediaTop - paint.getPoint2().getY()));

		PdfArray domain = new PdfArray();
		domain.add(new PdfNumber(0));
		domain.add(new PdfNumber(1));

		PdfDictionary function = new PdfDictionary();
		function.put("FunctionType", new PdfNumber(2)); //$NON-NLS-1$
		function.put("Domain", domain); //$NON-NLS-1$
		function.put("C0", toArray(paint.getColor1())); //$NON-NLS-1$
		function.put("C1", toArray(paint.getColor2())); //$NON-NLS-1$
		// An exponential function with N 1 is linear: t 0 gives C0, t 1 gives C1, 0.5 their
		// midpoint.
		function.put("N", new PdfNumber(1)); //$NON-NLS-1$

		PdfArray extend = new PdfArray();
		// Extending both ends carries the end colours past the two points; a cyclic paint is not
		// repeated.
		extend.add(new PdfBoolean(true));
		extend.add(new PdfBoolean(true));

		PdfDictionary shading = new PdfDictionary();
		shading.put("ShadingType", new PdfNumber(2)); //$NON-NLS-1$
		shading.put("ColorSpace", new PdfName("DeviceRGB")); //$NON-NLS-1$ //$NON-NLS-2$
		shading.put("Coords", coords); //$NON-NLS-1$
		shading.put("Function", function); //$NON-NLS-1$
		shading.put("Extend", extend); //$NON-NLS-1$

		put("Type", new PdfName("Pattern")); //$NON-NLS-1$ //$NON-NLS-2$
		put("PatternType", new PdfNumber(2)); //$NON-NLS-1$
		put("Shading", shading); //$NON-NLS-1$
	}

	private static PdfArray toArray(Color c) {
		PdfArray a = new PdfArray();
		// Components are scaled to 0..1; alpha is dropped, as the shading is DeviceRGB.
		a.add(new PdfReal(c.getRed() / 255.0));
		a.add(new PdfReal(c.getGreen() / 255.0));
		a.add(new PdfReal(c.getBlue() / 255.0));
		return a;
	}

	/**
	 * Same points, colours and cycling.
	 */
	public static boolean matches(GradientPaint a, GradientPaint b) {
		return same(a.getPoint1(), b.getPoint1()) && same(a.getPoint2(), b.getPoint2())
				&& a.getColor1().equals(b.getColor1()) && a.getColor2().equals(b.getColor2())
				&& a.isCyclic() == b.isCyclic();
	}

	private static boolean same(Point2D a, Point2D b) {
		// Exact double comparison: points that differ by any rounding do not match.
		return a.getX() == b.getX() && a.getY() == b.getY();
	}

	public GradientPaint getPaint() {
		return paint;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
