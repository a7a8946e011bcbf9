/*
 * Builds the ShadingPaint for a shading dictionary. create reads the Shading entry and an optional
 * six-number Matrix from a pattern dictionary, then createWithMatrix resolves the ColorSpace
 * through the page resources and picks a paint class by ShadingType. Axial, radial, Coons patch
 * and tensor patch shadings get real paints; any other type throws in debug mode and otherwise
 * gets a NullShadingPaint.
 */
package com.solvalio.shading;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.license.LicenseValidator;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.page.PageContext;

import java.awt.geom.AffineTransform;

public abstract class ShadingFactory {
	protected static final String shadingTypeKey = "ShadingType";

	protected static final int functionShadingType = 1;
	protected static final int axialShadingType = 2;
	protected static final int radialShadingType = 3;
	protected static final int freeFormShadingType = 4;
	protected static final int latticeFormShadingType = 5;
	protected static final int coonsPatchShadingType = 6;
	protected static final int tensorPatchShadingType = 7;
	protected static final String colorSpaceKey = "ColorSpace";
	private static final String backgroundKey = "Background";

	public static ShadingPaint create(PdfDictionary pattern, PageContext rc) throws PdfException {
		PdfDictionary shading = (PdfDictionary) pattern.get("Shading");

		// Without a Matrix entry null is passed on unchanged.
		AffineTransform matrix = null;
		PdfArray dicMatrix = (PdfArray) pattern.get("Matrix");
		if (dicMatrix != null) {
			// The array [a b c d e f] maps to AffineTransform(a, b, c, d, e, f); [2 0 0 2 10 20]
			// doubles sizes and then moves by (10, 20).
			matrix = new AffineTransform(GeometryUtil.toDouble(dicMatrix.get(0)),
					GeometryUtil.toDouble(dicMatrix.get(1)), GeometryUtil.toDouble(dicMatrix.get(2)),
					GeometryUtil.toDouble(dicMatrix.get(3)), GeometryUtil.toDouble(dicMatrix.get(4)),
					GeometryUtil.toDouble(dicMatrix.get(5)));
		}
		
		return createWithMatrix(shading, rc, matrix);
	}

	public static ShadingPaint createWithMatrix(PdfDictionary shading, PageContext rc, AffineTransform matrix) throws PdfException {
		// The color space is resolved before the type is checked, so it is looked up for every
		// shading type.
		int shadingType = GeometryUtil.toInt(shading.get(shadingTypeKey));
		PdfObject colorSpace = shading.get(colorSpaceKey);
		ColorSpace localColorSpace = rc.getResources().getColorSpace(colorSpace, null, rc);

		PdfArray bg = (PdfArray) shading.get(backgroundKey);
		if (bg != null) {
			float[] bgValue = new float[bg.size()];
			for (int i = 0; i < bg.size(); i++) {
				bgValue[i] = GeometryUtil.toFloat(bg.get(i));
			}
		}

		if (shadingType == axialShadingType) {
			return new AxialShadingPaint(shading, rc, localColorSpace, matrix);
		} else if (shadingType == radialShadingType) {
			return new RadialShadingPaint(shading, rc, localColorSpace, matrix);
		} else if (shadingType == coonsPatchShadingType) {
			// Coons and tensor meshes share one paint class and differ only in the patchType value
			// passed to MeshShadingPaint.
			return new PatchShadingPaint(shading, rc, localColorSpace, matrix, coonsPatchShadingType);
		} else if (shadingType == tensorPatchShadingType) {
			return new PatchShadingPaint(shading, rc, localColorSpace, matrix, tensorPatchShadingType);
		} else {
			// Whether an unsupported type fails or silently draws through NullShadingPaint depends
			// on the debug flag.
			if (LicenseValidator.isDebug()) {
				throw new PdfException(new StringBuffer("Shading type not implemented: ").append(shadingType)
						.toString());
			} else {
				return new NullShadingPaint();
			}
		}
	}
}
