/*
 * One bicubic patch, used for flattening a patch mesh into triangles. split halves the patch along
 * u or v in place, using de Casteljau halving of each row or column of control points. It inserts
 * the second half into the linked chain after this patch, and returns null once the patch is flat
 * or thin enough. appendTriangles turns a patch's four corners into two triangles. toTriangles
 * gathers the triangles a PatchEnumeration yields for the chain into one linked list. Because
 * split moves points in place and shares point objects with the caller's arrays, clone gives each
 * copy its own points.
 */
package com.solvalio.shading;

import com.solvalio.pdf.PdfException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * One patch of a patch mesh shading: its 16 control points p[i][j] at index i * 4 + j (a bicubic
 * surface in u along i and v along j) and the color values at its corners, linked to the next
 * patch.
 */
public class Patch implements Cloneable {
	/**
	 * Within this distance, in device units, a patch counts as flat.
	 */
	private static final double tolerance = 0.5;

	/**
	 * Control points in shading or device space as the caller supplies them; index i * 4 + j.
	 */
	Point2D[] points = new Point2D[16];

	/**
	 * The color values at the corners p00, p03, p30 and p33.
	 */
	float[][] colors = new float[4][];

	/**
	 * The following patch of the chain, or null at its end.
	 */
	Patch next;

	/**
	 * A copy with its own points and corner list, so that the copy's points can be moved in place.
	 */
	public Object clone() throws CloneNotSupportedException {
		Patch copy = (Patch) super.clone();
		// Only the outer colour array is copied; the inner arrays stay shared. split only replaces
		// outer entries and never writes into an inner array.
		copy.colors = (float[][]) colors.clone();
		copy.points = new Point2D[points.length];
		for (int i = 0; i < points.length; i++) {
			if (points[i] != null) {
				copy.points[i] = (Point2D) points[i].clone();
			}
		}
		return copy;
	}

	/**
	 * The inner points of a Coons patch from its boundary, as the tensor patch that has the same
	 * surface.
	 */
	void setCoonsInterior() {
		// Each call gives the nearest corner first and the opposite corner last. For p11 (index 5)
		// the corner is p00, the neighbours are p01 and p10, the adjacent corners are p03 and p30,
		// the points across are p31 and p13, and the opposite corner is p33.
		points[5] = inner(0, 1, 4, 3, 12, 13, 7, 15);
		points[6] = inner(3, 2, 7, 0, 15, 4, 14, 12);
		points[10] = inner(15, 14, 11, 12, 3, 8, 2, 0);
		points[9] = inner(12, 13, 8, 15, 0, 11, 1, 3);
	}

	/**
	 * (-4 corner + 6 (two neighbours) - 2 (the adjacent corners) + 3 (two points across) - the
	 * opposite corner) / 9.
	 */
	private Point2D inner(int corner, int n1, int n2, int c1, int c2, int a1, int a2, int opposite) {
		int[] index = { corner, n1, n2, c1, c2, a1, a2, opposite };
		double[] weight = { -4, 6, 6, -2, -2, 3, 3, -1 };
		double x = 0;
		double y = 0;
		for (int k = 0; k < 8; k++) {
			// Each weighted term is divided by 9 as it is summed. The weights add up to 9, so a
			// patch with all points equal keeps that point.
			x += weight[k] * points[index[k]].getX() / 9;
			y += weight[k] * points[index[k]].getY() / 9;
		}
		return new Point2D.Double(x, y);
	}

	/**
	 * Halves the patch across u (alongU) or across v when it is not flat enough in that direction:
	 * this patch keeps the first half and the second is linked after it. Returns this patch, or null
	 * when no split is needed. A patch is flat enough when its curves in that direction are
	 * straight, and it is a parallelogram whose colors change linearly, or it is thin in that
	 * direction.
	 */
	public Patch split(boolean alongU) {
		// With alongU, step 4 walks along i within one curve and across 1 moves to the next curve.
		// The curve for k = 1 is points 1, 5, 9 and 13.
		int step = alongU ? 4 : 1;
		int across = alongU ? 1 : 4;
		double extent = 0;
		boolean straight = true;
		for (int k = 0; k < 4; k++) {
			Point2D p0 = points[k * across];
			Point2D p3 = points[k * across + 3 * step];
			// extent is the longest chord among the four curves in the split direction.
			extent = Math.max(extent, p0.distance(p3));
			// Each curve is straight when its second and third points lie within 0.5 of the
			// chord's 1/3 and 2/3 points. A NaN distance counts as within.
			straight &= !(distance(points[k * across + step], p0, p3, 1 / 3.0) > tolerance)
					&& !(distance(points[k * across + 2 * step], p0, p3, 2 / 3.0) > tolerance);
		}
		// No split when every chord is at most 0.5 long. Otherwise there is no split when the
		// curves are straight and either every chord is at most 2, or the corners lie within 0.5
		// of a parallelogram and the colours within 2 of linear.
		if (!(extent > tolerance) || straight && !(extent > 2 && (twist() > tolerance || colorTwist() > 2)))
			return null;

		Patch second = new Patch();
		for (int k = 0; k < 4; k++) {
			int[] at = { k * across, k * across + step, k * across + 2 * step, k * across + 3 * step };
			// De Casteljau halving at the parameter 0.5: this patch keeps p0, ab, abc and m, and
			// the second half gets m, bcd, cd and the old end point.
			Point2D ab = middle(points[at[0]], points[at[1]]);
			Point2D bc = middle(points[at[1]], points[at[2]]);
			Point2D cd = middle(points[at[2]], points[at[3]]);
			Point2D abc = middle(ab, bc);
			Point2D bcd = middle(bc, cd);
			Point2D m = middle(abc, bcd);
			second.points[at[0]] = m;
			second.points[at[1]] = bcd;
			second.points[at[2]] = cd;
			second.points[at[3]] = points[at[3]];
			points[at[1]] = ab;
			points[at[2]] = abc;
			// Cloning m keeps the two halves from sharing a point object, which in-place moves
			// would otherwise change in both.
			points[at[3]] = (Point2D) m.clone();
		}
		// corners 0 and 1 lie at u = 0, 2 and 3 at u = 1; 0 and 2 at v = 0, 1 and 3 at v = 1
		int[] low = alongU ? new int[] { 0, 1 } : new int[] { 0, 2 };
		int[] high = alongU ? new int[] { 2, 3 } : new int[] { 1, 3 };
		for (int k = 0; k < 2; k++) {
			// The corner colours at the cut are the averages of the two corners across it.
			float[] mid = new float[colors[low[k]].length];
			for (int c = 0; c < mid.length; c++)
				mid[c] = (colors[low[k]][c] + colors[high[k]][c]) / 2;
			second.colors[low[k]] = mid;
			second.colors[high[k]] = colors[high[k]];
			colors[high[k]] = mid;
		}
		// Inserting the second half right after this one keeps the rest of the chain in order.
		second.next = next;
		next = second;
		return this;
	}

	private static double distance(Point2D p, Point2D p0, Point2D p3, double f) {
		// Distance from p to the point at fraction f along the chord from p0 to p3.
		return p.distance(p0.getX() + (p3.getX() - p0.getX()) * f, p0.getY() + (p3.getY() - p0.getY()) * f);
	}

	private static Point2D middle(Point2D a, Point2D b) {
		return new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
	}

	/**
	 * How far the corners are from a parallelogram.
	 */
	private double twist() {
		// p00 + p33 - p03 - p30 is zero exactly when the four corners form a parallelogram.
		return Math.hypot(points[0].getX() + points[15].getX() - points[3].getX() - points[12].getX(), points[0]
				.getY()
				+ points[15].getY() - points[3].getY() - points[12].getY());
	}

	/**
	 * How far the corner colors are from changing linearly.
	 */
	private double colorTwist() {
		double twist = 0;
		for (int c = 0; c < colors[0].length; c++)
			twist = Math.max(twist, Math.abs(colors[0][c] + colors[3][c] - colors[1][c] - colors[2][c]));
		return twist;
	}

	/**
	 * Puts the two triangles of this patch's corners in front of list and returns the new head.
	 */
	public Triangle appendTriangles(Triangle list) {
		// The first triangle is p00, p30, p33 and the second is p00, p33, p03, so they share the
		// diagonal p00 to p33.
		Triangle first = new Triangle(points[0], points[12], points[15], colors[0], colors[2], colors[3]);
		Triangle second = new Triangle(points[0], points[15], points[3], colors[0], colors[3], colors[1]);
		first.next = list;
		// The result runs second, first, then the old list.
		second.next = first;
		return second;
	}

	/**
	 * The triangles of the patch chain from this patch on, in device space; null when there are
	 * none.
	 */
	public Triangle toTriangles(AffineTransform shadingTransform) throws PdfException {
		Triangle list = null;
		// Each triangle the enumeration yields is put at the front, so the list comes out in
		// reverse order of enumeration.
		for (PatchEnumeration e = new PatchEnumeration(this, shadingTransform); e.hasMoreElements();) {
			Triangle t = (Triangle) e.nextElement();
			t.next = list;
			list = t;
		}
		return list;
	}
}
