/*
 * A tiling pattern paint that repeats a parsed content stream over a grid. The constructor reads
 * BBox, XStep, YStep and an optional Matrix from the pattern stream and parses its content into
 * operations with the pattern's own Resources. fillShape maps the target shape into pattern space,
 * finds the first tile origin, and steps across the area, drawing each cell through drawTile,
 * which clips it to BBox and applies the color from setColor.
 */
package com.solvalio.shading;

import com.solvalio.pdf.PdfException;
import com.solvalio.content.ContentStreamParser;
import com.solvalio.pdf.util.BoxUtil;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.operations.ContentOperation;
import com.solvalio.render.RenderContext;
import com.solvalio.render.page.PageContext;
import com.solvalio.render.Resources;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class TilingPattern extends ShadingPaint {
	protected AffineTransform matrix;
	protected Vector elements;
	protected double xStep; // X pattern spacing
	protected double yStep; // Y pattern spacing

	private Color color;
	private Rectangle2D bBox;

	public TilingPattern(PdfStream stream, PageContext rc) throws PdfException {
		bBox = BoxUtil.toRectangle((PdfArray) stream.get("BBox"));
		// Step signs are dropped, so a negative step repeats like a positive one; a zero step
		// means no repetition along that axis.
		xStep = Math.abs(GeometryUtil.toDouble(stream.get("XStep")));
		yStep = Math.abs(GeometryUtil.toDouble(stream.get("YStep")));
		matrix = new AffineTransform();

		if (stream.get("Matrix") != null) {
			PdfArray m = (PdfArray) stream.get("Matrix");
			matrix = new AffineTransform(GeometryUtil.toDouble(m.get(0)), GeometryUtil.toDouble(m.get(1)),
					GeometryUtil.toDouble(m.get(2)), GeometryUtil.toDouble(m.get(3)), GeometryUtil.toDouble(m.get(4)),
					GeometryUtil.toDouble(m.get(5)));
		}

		// local resources of the pattern, used for parsing its content
		Resources localRes = new Resources(null, (PdfDictionary) stream.get("Resources"));

		Vector strm = new Vector();
		strm.addElement(stream);

		// The PageContext is cast to RenderContext, so construction fails with ClassCastException
		// for any other PageContext.
		ContentStreamParser csp = new ContentStreamParser(localRes, (RenderContext) rc);
		csp.parse(strm, null);
		elements = csp.getOperations();
	}

	/**
	 * Sets the color applied as fill and stroke color before each tile is drawn.
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	public void fillShape(Graphics2D gr, Shape shp, AffineTransform at) {
		Rectangle2D b = shp.getBounds2D();
		if (b.getWidth() == 0 || b.getHeight() == 0) {
			return;
		}

		AffineTransform ptAff = null;

		Rectangle2D tb;
		try {
			// The shape is mapped back into pattern space; a non-invertible Matrix draws nothing.
			tb = matrix.createInverse().createTransformedShape(shp).getBounds2D();
			roundBounds(tb);
		} catch (NoninvertibleTransformException e1) {
			return;
		}

		ptAff = gr.getTransform();
		gr.transform(matrix);
		// The first guess aligns the area's left edge down to a step multiple: with XStep 50 and
		// tb.x 120 it gives 100.
		double minX = xStep == 0 ? 0 : Math.floor(tb.getX() / xStep) * xStep;
		double minY = yStep == 0 ? 0 : Math.floor(tb.getY() / yStep) * yStep;

		// step back until the first tile no longer starts inside the area
		if (xStep != 0) {
			// With bBox maxX 80 the tile at 50 still reaches 130, past 120, so minX moves to 50;
			// the tile at 0 reaches only 80, so stepping stops there.
			while (minX - xStep + bBox.getMaxX() > tb.getX()) {
				minX -= xStep;
			}
		}
		if (yStep != 0) {
			while (minY - yStep + bBox.getMaxY() > tb.getY()) {
				minY -= yStep;
			}
		}

		// From here the tile positions live only in the graphics transform; x and y just count the
		// steps.
		gr.translate(minX, minY);
		RenderContext rc = new RenderContext(gr);

		if (xStep > 0 && yStep > 0) {
			// Subtracting bBox.getMinX() keeps tiles whose BBox starts left of their origin: with
			// minX 0 a tile is still drawn at origin 290 when tb maxX is 300 and bBox minX is -20.
			for (double x = minX; x < tb.getMaxX() - bBox.getMinX(); x += xStep) {
				// Each column saves the transform and restores it afterwards, so every column
				// starts again at minY before moving one step right.
				AffineTransform at1 = gr.getTransform();
				for (double y = minY; y < tb.getMaxY() - bBox.getMinY(); y += yStep) {
					drawTile(rc);
					gr.translate(0, yStep);
				}
				gr.setTransform(at1);
				gr.translate(xStep, 0);
			}
		} else if (xStep > 0) {
			// With only one positive step the tiles run along that axis alone, bounded by the
			// area's far edge without the BBox offset.
			for (double x = minX; x < tb.getMaxX(); x += xStep) {
				drawTile(rc);
				gr.translate(xStep, 0);
			}
		} else if (yStep > 0) {
			for (double y = minY; y < tb.getMaxY(); y += yStep) {
				drawTile(rc);
				gr.translate(0, yStep);
			}
		} else {
			// With both steps zero a single tile is drawn at the aligned origin.
			drawTile(rc);
		}

		// The caller's transform is restored, undoing the Matrix and all tile offsets.
		gr.setTransform(ptAff);
	}

	private void drawTile(RenderContext rc) {
		// Colors are reset for every tile so each tile starts the same, even if an earlier tile's
		// operations changed them.
		// The cell is clipped to its BBox, and its own clips end with it.
		rc.saveState();
		// clip intersects BBox with any clip already set, so a tile never draws outside the target
		// area's existing clip.
		rc.graphics.clip(bBox);
		rc.setFillColor(color);
		rc.setStrokeColor(color);
		for (int i = 0; i < elements.size(); i++) {
			ContentOperation o = (ContentOperation) elements.elementAt(i);
			o.render(rc);
		}
		rc.restoreState();
	}

	private void roundBounds(Rectangle2D b) {
		// Each of x, y, width and height is rounded separately: (10.4, 3.6, 5.5, 2.2) becomes (10,
		// 4, 6, 2).
		b.setFrame(Math.round(b.getX()), Math.round(b.getY()), Math.round(b.getWidth()), Math.round(b.getHeight()));
	}
}
