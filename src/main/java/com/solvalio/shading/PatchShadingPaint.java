/*
 * A shading paint for Coons and tensor patch meshes that hands the type and matrix to
 * MeshShadingPaint and draws by rasterizing the mesh into an image.
 */
package com.solvalio.shading;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.license.LicenseValidator;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.page.PageContext;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class PatchShadingPaint extends MeshShadingPaint {
	public PatchShadingPaint(PdfDictionary shading, PageContext rc, ColorSpace cs, AffineTransform matrix, int patchType)
			throws PdfException {
		super(shading, rc, cs, patchType, matrix);
	}

	/**
	 * Rasterizes the patch mesh into an ARGB image covering the shading's device bounds clipped to
	 * the shape's bounds. An empty shape, or one outside the shading's bounds, draws nothing.
	 */
	public void fillShape(Graphics2D g2, Shape shape, AffineTransform at) {
		if (shape.getBounds2D().isEmpty()) {
			return;
		}
		Rectangle b = shape.getBounds();

		Patch root = (Patch) patches.get(0);
		Rectangle2D rootBnds = getShadingBounds();

		// The shading's bounds are taken to device space through shadingTransform and cut to the
		// shape's integer bounds, so only the overlapping pixels are allocated.
		Rectangle ptBounds = shadingTransform.createTransformedShape(rootBnds).getBounds();
		ptBounds = ptBounds.intersection(b);
		if (ptBounds.isEmpty()) {
			return;
		}

		BufferedImage img = new BufferedImage(ptBounds.width, ptBounds.height, BufferedImage.TYPE_INT_ARGB);
		// rgbData is the image's own pixel array, so the rasterizer's writes show up in img
		// without copying.
		int[] rgbData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

		try {
			Triangle flat = root.toTriangles(shadingTransform);
			Triangle.rasterize(rgbData, ptBounds, flat, colorTable, subdivisions);
			// The image is placed at the top-left of ptBounds, matching the area the rasterizer
			// filled.
			g2.drawImage(img, ptBounds.x, ptBounds.y, null);
		} catch (PdfException pdfe) {
			if (LicenseValidator.isDebug()) {
				pdfe.printStackTrace();
			}
		}
	}
}
