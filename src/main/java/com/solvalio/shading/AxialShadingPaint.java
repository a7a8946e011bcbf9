/*
 * Paints an axial PDF shading pixel by pixel in device space. The constructor reads Coords,
 * Domain, Extend, Function and Background from the shading dictionary. It then samples the
 * Function once into a 1024-entry ARGB table. fillShape maps each device pixel centre back into
 * shading space through the inverse of the user and shading transforms and asks colorAt for its
 * colour. colorAt projects the point to a parameter s and hands it to colorFor, which handles
 * extension and table lookup. The radial subclass replaces colorAt and reuses colorFor, the table
 * and the background.
 */
package com.solvalio.shading;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.PdfFunction;
import com.solvalio.render.page.PageContext;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Paint for an axial shading (type 2): the colour runs along the axis from x0 y0 to x1 y1 of
 * Coords, through the Function over the Domain, and carries on past an end where Extend says so.
 * Elsewhere the Background is painted, or nothing when there is none or for the sh operator. It is
 * drawn per device pixel.
 * The radial shading shares the colour lookup.
 */
public class AxialShadingPaint extends ShadingPaint {
	/**
	 * ARGB colours for parameters spread evenly over the Domain.
	 */
	protected int[] colorTable = new int[1024];
	/**
	 * The Coords numbers as read: four here (x0 y0 x1 y1), six when the radial subclass reads
	 * them.
	 */
	protected double[] coords;
	/**
	 * Both flags stay false when the dictionary has no Extend array.
	 */
	protected boolean extendStart;
	protected boolean extendEnd;
	/**
	 * ARGB of the Background; 0 (transparent) without one.
	 */
	protected int background;
	/**
	 * The shading-space to user-space matrix, kept as a private copy.
	 */
	protected AffineTransform matrix;

	public AxialShadingPaint(PdfDictionary shading, PageContext rc, ColorSpace colorSpace, AffineTransform matrix)
			throws PdfException {
		// Copying keeps later changes to the caller's transform out of this paint.
		this.matrix = matrix == null ? new AffineTransform() : new AffineTransform(matrix);
		coords = numbers((PdfArray) shading.get(coordsKey));
		PdfArray domain = (PdfArray) shading.get(domainKey);
		// Without a Domain the parameter runs from 0 to 1.
		double t0 = domain == null ? 0 : GeometryUtil.toDouble(domain.get(0));
		double t1 = domain == null ? 1 : GeometryUtil.toDouble(domain.get(1));
		PdfArray extend = (PdfArray) shading.get(extendKey);
		if (extend != null) {
			extendStart = GeometryUtil.getBoolean(extend.get(0));
			extendEnd = GeometryUtil.getBoolean(extend.get(1));
		}
		PdfFunction function = PdfFunction.create(shading.get(functionKey));
		// Entry i takes t = t0 + (t1 - t0) * i / 1023. With Domain 0..1, entry 0 gets t 0, entry
		// 1023 gets t 1 and entry 512 gets about 0.5005.
		for (int i = 0; i < colorTable.length; i++) {
			float t = (float) (t0 + (t1 - t0) * i / (colorTable.length - 1));
			colorTable[i] = colorSpace.toColor(function.evaluate(new float[] { t })).getRGB();
		}
		PdfArray bg = (PdfArray) shading.get("Background"); //$NON-NLS-1$
		// Without a Background the field keeps 0, which colorFor returns as a fully transparent
		// pixel.
		if (bg != null) {
			double[] values = numbers(bg);
			float[] components = new float[values.length];
			for (int i = 0; i < values.length; i++)
				components[i] = (float) values[i];
			background = colorSpace.toColor(components).getRGB();
		}
	}

	/**
	 * For the sh operator, which paints no Background.
	 */
	public void ignoreBackground() {
		background = 0;
	}

	/**
	 * Reads every element of the array as a double, in order.
	 */
	private static double[] numbers(PdfArray array) throws PdfException {
		double[] values = new double[array.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = GeometryUtil.toDouble(array.get(i));
		return values;
	}

	/**
	 * Fills the device pixels of the shape inside the clip; at maps user space to device space.
	 */
	public void fillShape(Graphics2D g2, Shape shape, AffineTransform at) {
		// Works in device pixels: the shape's bounds after mapping by at.
		Rectangle area = at.createTransformedShape(shape).getBounds();
		// The clip is mapped by the same transform and intersected, so only pixels inside both are
		// computed.
		if (g2.getClip() != null)
			area = area.intersection(at.createTransformedShape(g2.getClip()).getBounds());
		if (area.isEmpty())
			return;
		AffineTransform inverse;
		try {
			// at followed by matrix maps shading space to device space, so the inverse takes a
			// device pixel back to shading space.
			AffineTransform toDevice = new AffineTransform(at);
			toDevice.concatenate(matrix);
			inverse = toDevice.createInverse();
		} catch (NoninvertibleTransformException e) {
			return;
		}
		// One ARGB image covering exactly the area; pixels never written stay transparent.
		BufferedImage image = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
		// Writing the int buffer directly avoids a setRGB call per pixel.
		int[] argb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		double[] p = new double[2];
		for (int y = 0; y < area.height; y++) {
			for (int x = 0; x < area.width; x++) {
				// Adding 0.5 samples the centre of each device pixel rather than its corner.
				p[0] = area.x + x + 0.5;
				p[1] = area.y + y + 0.5;
				inverse.transform(p, 0, p, 0, 1);
				argb[y * area.width + x] = colorAt(p[0], p[1]);
			}
		}
		// The image is drawn with an identity transform so its pixels land on the device pixels
		// they were computed for. The caller's transform is put back afterwards.
		AffineTransform saved = g2.getTransform();
		g2.setTransform(new AffineTransform());
		g2.drawImage(image, area.x, area.y, null);
		g2.setTransform(saved);
	}

	/**
	 * The ARGB colour at a point of shading space: the point projected onto the axis.
	 */
	protected int colorAt(double x, double y) {
		// s is the projection of (x - x0, y - y0) onto the axis divided by its squared length.
		// With Coords 0 0 10 0 the point (5, 3) gives s = 50 / 100 = 0.5. A zero-length axis gives
		// 0 / 0, a NaN, which colorFor turns into the background.
		double dx = coords[2] - coords[0];
		double dy = coords[3] - coords[1];
		return colorFor(((x - coords[0]) * dx + (y - coords[1]) * dy) / (dx * dx + dy * dy));
	}

	/**
	 * The colour for s, 0 at the start and 1 at the end: beyond an end, the end colour when that end
	 * is extended and the background otherwise.
	 */
	protected int colorFor(double s) {
		// The negated test also catches NaN, which fails every comparison.
		if (!(s >= 0)) {
			// NaN is never extended and always gets the background.
			if (!extendStart || Double.isNaN(s))
				return background;
			s = 0;
		}
		if (s > 1) {
			if (!extendEnd)
				return background;
			s = 1;
		}
		// s is scaled onto table indexes 0..1023. For s = 0.5 this gives round(511.5) = 512.
		return colorTable[(int) Math.round(s * (colorTable.length - 1))];
	}
}
