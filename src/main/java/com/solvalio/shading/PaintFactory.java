/*
 * Turns a PDF pattern dictionary into a java.awt.Paint and caches the result per dictionary, so
 * repeated requests for an equal pattern return the same object. getPaint checks the Hashtable and
 * calls createPaint only on a miss. PatternType 1 must be a stream and becomes a TilingPattern,
 * type 2 is handed to ShadingFactory.create, and any other type throws.
 */
package com.solvalio.shading;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.page.PageContext;

import java.awt.Paint;
import java.util.Hashtable;

public class PaintFactory {
	private Hashtable paintCache = new Hashtable();

	protected static final String patternTypeKey = "PatternType";
	protected static final String paintTypeKey = "PaintType";

	protected static final int tilingPatternType = 1;
	protected static final int shadingPatternType = 2;

	protected static final String tilingTypeKey = "TilingType";

	protected static final int coloredPaintType = 1;
	protected static final int uncoloredPaintType = 2;
	protected static final int noDistortionTilingType = 2;

	protected static final String bBoxKey = "BBox";
	protected static final String xStepKey = "XStep";
	protected static final String yStepKey = "YStep";
	protected static final String resourcesKey = "Resources";
	protected static final String matrixKey = "Matrix";

	public PaintFactory() {
	}

	public Paint getPaint(PdfDictionary pattern, PageContext rc) throws PdfException {
		// Hashtable rejects null keys, so pattern must not be null. A creation that throws caches
		// nothing and is retried on the next call.
		Paint paint = (Paint) paintCache.get(pattern);

		// A cached paint keeps the PageContext of the call that built it; the rc passed on later
		// hits is not used.
		if (paint != null) {
			return paint;
		}

		// set the value
		paint = createPaint(pattern, rc);
		paintCache.put(pattern, paint);

		return paint;
	}

	private Paint createPaint(PdfDictionary pattern, PageContext rc) throws PdfException {
		// A PatternType that is neither 1 nor 2 falls out of the switch to the exception below.
		int patternType = GeometryUtil.toInt(pattern.get(patternTypeKey));

		switch (patternType) {
		case tilingPatternType: {
			if (!(pattern instanceof PdfStream)) {
				throw new PdfException("Invalid pattern object.");
			}
			return new TilingPattern((PdfStream) pattern, rc);
		}
		case shadingPatternType:
			return ShadingFactory.create(pattern, rc);

		}

		throw new PdfException(new StringBuffer("Unknown pattern type: ").append(patternType).toString());
	}
}
