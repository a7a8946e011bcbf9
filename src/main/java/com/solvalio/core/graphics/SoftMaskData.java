package com.solvalio.core.graphics;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.RenderContext;

/**
 * A soft mask dictionary of a graphics state (/S, /G, /BC, /TR) with the context it is drawn in.
 */
public class SoftMaskData {
	private PdfDictionary mask;
	private RenderContext renderContext;

	public SoftMaskData(PdfDictionary mask, RenderContext renderContext) {
		this.mask = mask;
		this.renderContext = renderContext;
	}
}
