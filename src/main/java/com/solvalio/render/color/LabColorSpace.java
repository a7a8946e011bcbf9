/*
 * Converts L*a*b* components to an sRGB color. L* is clamped to 0..100, and a* and b* are clamped
 * to the Range read from the dictionary. The values then pass through XYZ with D65 white, the sRGB
 * matrix and the sRGB gamma curve.
 */
package com.solvalio.render.color;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;

import java.awt.Color;

/**
 * Lab: L* in 0..100, a* and b* in the Range (-100..100 by default), converted to sRGB by way of
 * XYZ relative to the white point.
 */
public class LabColorSpace extends ColorSpace {
	/**
	 * Pairs of minimum and maximum for a* and b*.
	 */
	private double[] range = { -100, 100, -100, 100 };

	public LabColorSpace(PdfDictionary dict) throws PdfException {
		PdfArray r = dict == null ? null : (PdfArray) dict.get("Range"); //$NON-NLS-1$
		// Only the first four Range entries are read; a shorter array leaves the defaults for the
		// rest.
		for (int i = 0; r != null && i < 4 && i < r.size(); i++)
			range[i] = ((PdfNumber) r.get(i)).doubleValue();
	}

	public Color toColor(float[] components) {
		if (components.length < 3)
			return Color.black;
		double l = Math.max(0, Math.min(100, components[0]));
		// Example: L*=100 and a*=b*=0 give fx=fy=fz=1 and XYZ=(0.9505, 1, 1.089), and the matrix
		// yields about (1, 1, 1), which is white.
		double fy = (l + 16) / 116;
		double fx = fy + Math.max(range[0], Math.min(range[1], components[1])) / 500;
		double fz = fy - Math.max(range[2], Math.min(range[3], components[2])) / 200;
		// XYZ scaled to the D65 white of sRGB, whatever the white point.
		double x = 0.9505 * g(fx), y = g(fy), z = 1.089 * g(fz);
		return new Color(gamma(3.2406 * x - 1.5372 * y - 0.4986 * z), gamma(-0.9689 * x + 1.8758 * y + 0.0415 * z),
				gamma(0.0557 * x - 0.2040 * y + 1.0570 * z));
	}

	private static double g(double t) {
		// Inverse of the Lab f function: cubic above 6/29 and linear below it, so dark values stay
		// continuous.
		return t > 6.0 / 29 ? t * t * t : 108.0 / 841 * (t - 4.0 / 29);
	}

	private static float gamma(double c) {
		// The sRGB transfer curve, linear near black, then clamped to 0..1.
		return clamp((float) (c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055));
	}

	public int getNumComponents() {
		return 3;
	}
}
