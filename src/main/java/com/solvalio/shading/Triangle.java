package com.solvalio.shading;

import java.awt.Rectangle;

/**
 * One triangle of a triangulated mesh shading, linked to the next. Subdivision and filling are
 * not done yet.
 */
public class Triangle {
	Triangle next;

	/**
	 * Splits the triangles of the list from start on until each is small enough to fill with one
	 * color, and returns the head of the list.
	 */
	public static Triangle subdivide(Triangle list, Triangle start) {
		return list;
	}

	/**
	 * Fills the triangles of the list into argb, whose pixel 0 is bounds.x, bounds.y and whose rows
	 * are bounds.width long.
	 */
	public static void rasterize(int[] argb, Rectangle bounds, Triangle list, int[] colorTable, int subdivisions) {
	}
}
