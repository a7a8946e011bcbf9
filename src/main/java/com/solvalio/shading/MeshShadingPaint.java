/*
 * Reads a Coons (type 6) or tensor (type 7) patch mesh from its stream into a chain of Patch
 * objects, and prepares how their corner colours are stored. Each patch is read from a bit stream
 * as a flag, coordinates and colour components, each mapped through Decode. A nonzero flag reuses
 * one edge of the previous patch. When the shading has a Function, a 256-entry ARGB table is
 * built, and corner colours are stored as indexes into it. Otherwise they are stored as red, green
 * and blue from 0 to 255. Subclasses use the patch chain, shadingTransform, colorTable and
 * subdivisions to draw.
 */
package com.solvalio.shading;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.PdfFunction;
import com.solvalio.render.page.PageContext;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Base for the patch mesh shadings (types 6 and 7): the patches read from the stream, the transform
 * from shading space to device space and the colors the triangles are filled with.
 */
public abstract class MeshShadingPaint extends ShadingPaint {
	/**
	 * Stream order of the control points as indexes i * 4 + j of p[i][j]: the 12 boundary points,
	 * then the 4 inner points of a tensor patch.
	 */
	private static final int[] pointOrder = { 0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 8, 4, 5, 6, 10, 9 };

	/**
	 * Patch corners, as indexes of Patch.colors, of the colours in stream order (p00, p03, p33,
	 * p30).
	 */
	private static final int[] colorOrder = { 0, 1, 3, 2 };

	/**
	 * The patches; element 0 is the head of the linked patch chain.
	 */
	protected Vector patches = new Vector();

	/**
	 * Maps shading space to user space; a copy of the constructor's matrix.
	 */
	protected AffineTransform shadingTransform;

	/**
	 * ARGB colors indexed by the triangles' color values when the shading has a Function; null
	 * when the corners carry red, green and blue instead.
	 */
	protected int[] colorTable;

	/**
	 * The largest color value: a parameter t of the Function runs from 0 at the low end of its
	 * Decode range to this at the high end.
	 */
	protected int subdivisions = 255;

	/**
	 * A null matrix is the identity.
	 */
	public MeshShadingPaint(PdfDictionary shading, PageContext rc, ColorSpace colorSpace, int patchType,
			AffineTransform matrix) throws PdfException {
		shadingTransform = matrix == null ? new AffineTransform() : new AffineTransform(matrix);
		// Bit widths of each coordinate, colour component and edge flag in the stream.
		int coordinateBits = GeometryUtil.toInt(shading.get("BitsPerCoordinate")); //$NON-NLS-1$
		int componentBits = GeometryUtil.toInt(shading.get("BitsPerComponent")); //$NON-NLS-1$
		int flagBits = GeometryUtil.toInt(shading.get("BitsPerFlag")); //$NON-NLS-1$
		// Decode holds x min and max, y min and max, then one min and max pair per colour
		// component, or one pair for the Function parameter.
		PdfArray decodeArray = (PdfArray) shading.get("Decode"); //$NON-NLS-1$
		double[] decode = new double[decodeArray.size()];
		for (int i = 0; i < decode.length; i++)
			decode[i] = GeometryUtil.toDouble(decodeArray.get(i));
		PdfObject f = shading.get(functionKey);
		PdfFunction function = f == null ? null : PdfFunction.create(f);
		// n is the number of colour values per corner: one Function parameter, or every component
		// of the colour space.
		int n = function == null ? colorSpace.getNumComponents() : 1;
		if (function != null) {
			colorTable = new int[subdivisions + 1];
			for (int i = 0; i <= subdivisions; i++) {
				// Entry i takes t from the Decode pair 4 and 5. With Decode t 0..1, entry 0 gets t
				// 0 and entry 255 gets t 1.
				float t = (float) (decode[4] + (decode[5] - decode[4]) * i / subdivisions);
				colorTable[i] = colorSpace.toColor(function.evaluate(new float[] { t })).getRGB();
			}
		}

		BitReader in = new BitReader(((PdfStream) shading).getData());
		// A tensor patch lists all 16 control points; a Coons patch lists only the 12 boundary
		// points.
		int pointCount = patchType == 7 ? 16 : 12;
		// These buffers are reused from patch to patch, so after a patch they still hold its
		// points and colours in stream order for the next flag to share.
		Point2D[] points = new Point2D[16];
		float[][] colors = new float[4][];
		Patch previous = null;
		while (true) {
			// A negative flag means the data ran out, which ends the loop below.
			long flag = in.readBits(flagBits);
			int first = 0;
			// A nonzero flag on the first patch has nothing to share and is read as a full patch.
			if (flag > 0 && previous != null) {
				// the edge shared with the previous patch: flag 1, 2 or 3 names which one
				Point2D[] shared = new Point2D[4];
				// Flag 1 takes stream points 3 to 6, flag 2 points 6 to 9, and flag 3 points 9,
				// 10, 11 and 0. The modulo wraps flag 3 back to point 0.
				for (int k = 0; k < 4; k++)
					shared[k] = points[(int) (3 * flag + k) % 12];
				// The shared edge's two corner colours. Flag 1 takes colours 1 and 2; flag 3 takes
				// colours 3 and 0.
				float[] c0 = colors[(int) flag % 4];
				float[] c1 = colors[(int) (flag + 1) % 4];
				System.arraycopy(shared, 0, points, 0, 4);
				colors[0] = c0;
				colors[1] = c1;
				// Reading then starts at point 4 and colour 2, because the shared edge fills
				// points 0 to 3 and colours 0 and 1.
				first = 4;
			}
			boolean complete = flag >= 0;
			for (int k = first; k < pointCount && complete; k++) {
				double x = read(in, coordinateBits, decode[0], decode[1]);
				double y = read(in, coordinateBits, decode[2], decode[3]);
				points[k] = new Point2D.Double(x, y);
				// A NaN coordinate means the stream ended inside this patch.
				complete = !Double.isNaN(x) && !Double.isNaN(y);
			}
			for (int k = first / 2; k < 4 && complete; k++) {
				float[] c = new float[n];
				for (int m = 0; m < n && complete; m++) {
					// Component m is decoded through the pair at 4 + 2m.
					c[m] = (float) read(in, componentBits, decode[4 + 2 * m], decode[5 + 2 * m]);
					complete = !Float.isNaN(c[m]);
				}
				colors[k] = c;
			}
			// A patch cut short by the end of the data is dropped, and reading stops there.
			if (!complete)
				break;

			Patch patch = new Patch();
			// Points are cloned because the buffer entries may be reused by the next patch.
			for (int k = 0; k < pointCount; k++)
				patch.points[pointOrder[k]] = (Point2D) points[k].clone();
			// A Coons patch gets its four inner points computed, so every patch has 16 points from
			// here on.
			if (pointCount == 12)
				patch.setCoonsInterior();
			for (int k = 0; k < 4; k++) {
				if (function != null) {
					// The Function parameter is rescaled to 0..subdivisions, a table index. With
					// Decode t 0..1, a value of 0.5 becomes 127.5.
					patch.colors[colorOrder[k]] = new float[] { (float) ((colors[k][0] - decode[4])
							/ (decode[5] - decode[4]) * subdivisions) };
				} else {
					// Without a Function the corner is converted once to red, green and blue from
					// 0 to 255.
					Color c = colorSpace.toColor(colors[k]);
					patch.colors[colorOrder[k]] = new float[] { c.getRed(), c.getGreen(), c.getBlue() };
				}
			}
			// Each patch is linked to the next, so the first element can walk the whole mesh.
			if (previous != null)
				previous.next = patch;
			patches.addElement(patch);
			previous = patch;
		}
	}

	/**
	 * The next value of the given bits mapped onto min..max; NaN at the end of the data.
	 */
	private static double read(BitReader in, int bits, double min, double max) {
		// readBits returns a negative value when the data ran out.
		long v = in.readBits(bits);
		if (v < 0)
			return Double.NaN;
		// The raw value is scaled over the full bit range. With 8 bits, 0 gives min and 255 gives
		// max.
		return min + v * (max - min) / (Math.pow(2, bits) - 1);
	}

	/**
	 * The bounds of all patches in shading space.
	 */
	public Rectangle2D getShadingBounds() {
		// Every control point of every patch counts, inner points included. With no patches an
		// empty rectangle at the origin is returned.
		Rectangle2D bounds = null;
		for (int i = 0; i < patches.size(); i++) {
			Point2D[] points = ((Patch) patches.elementAt(i)).points;
			for (int k = 0; k < points.length; k++) {
				if (bounds == null)
					bounds = new Rectangle2D.Double(points[k].getX(), points[k].getY(), 0, 0);
				else
					bounds.add(points[k]);
			}
		}
		return bounds == null ? new Rectangle2D.Double() : bounds;
	}
}
