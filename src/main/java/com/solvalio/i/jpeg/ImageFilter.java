/*
 * Lets callers ask for an image at a given size while subclasses do the decoding; a PdfException
 * from decode is logged and turned into a null result, so callers must check for null.
 */
package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.logging.ErrorLogger;

import java.awt.image.BufferedImage;

/**
 * Base for decoders that decode their image at a requested size.
 */
public abstract class ImageFilter extends ImageDecoder {

	/**
	 * The image decoded at the given size, or null when decoding fails (the failure is logged).
	 */
	public BufferedImage getScaledImage(int width, int height) {
		try {
			return decode(width, height);
		} catch (PdfException e) {
			ErrorLogger.log(e, "Error decoding image: "); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Decodes the image at the given size.
	 */
	protected abstract BufferedImage decode(int width, int height) throws PdfException;
}
