package com.solvalio.shading;

import com.solvalio.pdf.PdfException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * One patch of a patch mesh shading: its 16 control points, linked to the next patch. Splitting
 * and triangulation are not done yet: a patch counts as flat and gives no triangles.
 */
public class Patch implements Cloneable {
	Point2D[] points = new Point2D[16];

	Patch next;

	/**
	 * A copy with its own points, so that the copy's points can be moved in place.
	 */
	public Object clone() throws CloneNotSupportedException {
		Patch copy = (Patch) super.clone();
		copy.points = new Point2D[points.length];
		for (int i = 0; i < points.length; i++) {
			if (points[i] != null) {
				copy.points[i] = (Point2D) points[i].clone();
			}
		}
		return copy;
	}

	/**
	 * Splits the patch when it is not flat enough and returns the new head, or null when no split
	 * is needed.
	 */
	public Patch split(boolean linked) {
		return null;
	}

	/**
	 * Puts the triangles of this patch in front of list and returns the new head.
	 */
	public Triangle appendTriangles(Triangle list) {
		return list;
	}

	/**
	 * The triangles of the patch chain from this patch on, in device space; null when there are
	 * none.
	 */
	public Triangle toTriangles(AffineTransform shadingTransform) throws PdfException {
		return null;
	}
}
