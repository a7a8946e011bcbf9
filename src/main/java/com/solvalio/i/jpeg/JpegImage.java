/*
 * Lets the JPEG decoder superclass produce the image without a mask and applies the soft mask on
 * each toImage call. When the mask throws, the failure is logged and the unmasked image is
 * returned.
 */
package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.logging.ErrorLogger;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;

/**
 * A DCTDecode image, decoded by JpegDecoder at its stored size each time it is asked for, with
 * its mask applied; a mask that fails leaves the image unmasked.
 */
public class JpegImage extends JpegDecoder {
	private SoftMask mask;

	public JpegImage(PdfStream stream, ColorSpace colorSpace, SoftMask mask) throws PdfException {
		// The superclass gets no mask, so masking happens only in toImage.
		super(stream, colorSpace, null);
		this.mask = mask;
	}

	public synchronized BufferedImage toImage() {
		BufferedImage image = super.toImage();
		if (mask == null || image == null)
			return image;
		try {
			return mask.apply(image, this);
		} catch (PdfException e) {
			ErrorLogger.log(e, "Error applying image mask: "); //$NON-NLS-1$
			return image;
		}
	}
}
