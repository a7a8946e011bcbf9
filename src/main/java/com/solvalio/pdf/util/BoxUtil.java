/*
 * Converts between page box arrays and Java rectangles in both directions, storing written
 * coordinates as reals.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReal;

import java.awt.geom.Rectangle2D;

/**
 * Page boxes: PDF rectangles [llx lly urx ury] to and from Rectangle2D.
 */
public final class BoxUtil {
	private BoxUtil() {
	}

	/**
	 * The rectangle of a box array, corners in either order; null for null or fewer than four
	 * numbers.
	 */
	public static Rectangle2D toRectangle(PdfArray box) throws PdfException {
		if (box == null || box.size() < 4)
			return null;
		double x1 = GeometryUtil.toDouble(box.get(0));
		double y1 = GeometryUtil.toDouble(box.get(1));
		double x2 = GeometryUtil.toDouble(box.get(2));
		double y2 = GeometryUtil.toDouble(box.get(3));
		// Corners are normalized: [100 200 50 20] gives x 50, y 20, width 50 and height 180.
		return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/**
	 * The box array [llx lly urx ury].
	 */
	public static PdfArray create(double llx, double lly, double urx, double ury) {
		PdfArray box = new PdfArray();
		// Reals are written trimmed, so 612.0 appears as 612 in the file.
		box.add(new PdfReal(llx));
		box.add(new PdfReal(lly));
		box.add(new PdfReal(urx));
		box.add(new PdfReal(ury));
		return box;
	}

	/**
	 * The box array of a rectangle.
	 */
	public static PdfArray toArray(Rectangle2D rect) {
		// The array is always lower-left then upper-right, since it takes the minimum and maximum
		// corners.
		return create(rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY());
	}
}
