/*
 * Fills triangles of colour values into an ARGB pixel array. Corner positions are in the same
 * pixel space as the target bounds. For each pixel centre near a triangle, fill computes
 * barycentric weights, blends the corner values with them and writes either a colour-table entry
 * or packed RGB. rasterize walks the linked list, so where triangles overlap the later one's
 * pixels win.
 */
package com.solvalio.shading;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * One triangle of a triangulated mesh shading with the color values at its corners, linked to
 * the next. A color value is an index into the color table, or red, green and blue when there is
 * no table.
 */
public class Triangle {
	/**
	 * Corner coordinates, read once from the points so later moves of those points don't affect
	 * the triangle.
	 */
	private double[] x = new double[3];
	private double[] y = new double[3];
	private float[][] colors;

	Triangle next;

	Triangle(Point2D a, Point2D b, Point2D c, float[] colorA, float[] colorB, float[] colorC) {
		x = new double[] { a.getX(), b.getX(), c.getX() };
		y = new double[] { a.getY(), b.getY(), c.getY() };
		colors = new float[][] { colorA, colorB, colorC };
	}

	/**
	 * Triangles are filled with colors interpolated per pixel, so none needs splitting: returns
	 * list.
	 */
	public static Triangle subdivide(Triangle list, Triangle start) {
		return list;
	}

	/**
	 * Fills the triangles of the list into argb, whose pixel 0 is bounds.x, bounds.y and whose rows
	 * are bounds.width long. Each pixel whose centre lies in a triangle, or within a third of a pixel
	 * of it, gets the color interpolated from the corners; a color value beyond 0..subdivisions is
	 * taken as the nearest end of the table.
	 */
	public static void rasterize(int[] argb, Rectangle bounds, Triangle list, int[] colorTable, int subdivisions) {
		for (Triangle t = list; t != null; t = t.next)
			t.fill(argb, bounds, colorTable, subdivisions);
	}

	private void fill(int[] argb, Rectangle bounds, int[] colorTable, int subdivisions) {
		double[] px = new double[3];
		double[] py = new double[3];
		for (int k = 0; k < 3; k++) {
			// Moving by the bounds origin and by half a pixel puts pixel centres at whole numbers
			// i, j.
			px[k] = x[k] - bounds.x - 0.5;
			py[k] = y[k] - bounds.y - 0.5;
		}
		// Twice the signed area. A triangle with almost no area is skipped, which also avoids
		// dividing by it below.
		double area = (px[1] - px[0]) * (py[2] - py[0]) - (px[2] - px[0]) * (py[1] - py[0]);
		if (!(Math.abs(area) > 1e-12))
			return;
		// a corner's weight may fall this far below 0 while the pixel is within a third of a pixel
		double[] slack = new double[3];
		// A weight falls by edge length over |area| per unit of distance outside the opposite
		// edge, so a third of a pixel allows a third of that.
		for (int k = 0; k < 3; k++)
			slack[k] = -Math.hypot(px[(k + 2) % 3] - px[(k + 1) % 3], py[(k + 2) % 3] - py[(k + 1) % 3])
					/ Math.abs(area) / 3;
		// The loops cover the triangle's box, clamped to the target.
		int minX = Math.max(0, (int) Math.floor(Math.min(px[0], Math.min(px[1], px[2]))));
		int maxX = Math.min(bounds.width - 1, (int) Math.ceil(Math.max(px[0], Math.max(px[1], px[2]))));
		int minY = Math.max(0, (int) Math.floor(Math.min(py[0], Math.min(py[1], py[2]))));
		int maxY = Math.min(bounds.height - 1, (int) Math.ceil(Math.max(py[0], Math.max(py[1], py[2]))));
		double[] w = new double[3];
		for (int j = minY; j <= maxY; j++) {
			for (int i = minX; i <= maxX; i++) {
				boolean inside = true;
				for (int k = 0; k < 3 && inside; k++) {
					int a = (k + 1) % 3;
					int b = (k + 2) % 3;
					// Weight of corner k: the signed area against the opposite edge over the whole
					// area. The weights sum to 1 and are all at least 0 inside.
					w[k] = ((px[a] - i) * (py[b] - j) - (px[b] - i) * (py[a] - j)) / area;
					inside = w[k] >= slack[k];
				}
				if (!inside)
					continue;
				// Pixels are always written fully opaque.
				int rgb = 0xFF000000;
				for (int c = 0; c < colors[0].length; c++) {
					double v = w[0] * colors[0][c] + w[1] * colors[1][c] + w[2] * colors[2][c];
					if (colorTable != null)
						rgb = colorTable[(int) Math.round(Math.max(0, Math.min(subdivisions, v)))];
					else
						rgb |= (int) Math.round(Math.max(0, Math.min(255, v))) << (16 - 8 * c);
				}
				argb[j * bounds.width + i] = rgb;
			}
		}
	}
}
