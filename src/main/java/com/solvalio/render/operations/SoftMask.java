package com.solvalio.render.operations;

import com.solvalio.core.graphics.SoftMaskData;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.RenderContext;
import com.solvalio.render.color.ColorSpace;

/**
 * A soft mask: from an ExtGState (null clears it), or from an image's Mask or SMask entry.
 * Drawing does not apply masks yet.
 */
public class SoftMask implements ContentOperation {
	private SoftMaskData mask;
	private PdfStream image;
	private boolean isSMask;
	private ColorSpace colorSpace;

	public SoftMask(SoftMaskData mask) {
		this.mask = mask;
	}

	/**
	 * The mask of an image: its SMask entry when isSMask is set, otherwise its Mask entry.
	 */
	public SoftMask(PdfStream image, boolean isSMask, ColorSpace colorSpace) {
		this.image = image;
		this.isSMask = isSMask;
		this.colorSpace = colorSpace;
	}

	public void render(RenderContext rc) {
	}
}
