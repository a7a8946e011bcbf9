package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.logging.ErrorLogger;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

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

	/**
	 * Maps the samples of the first bands linearly onto their Decode range: at most numComponents
	 * bands, and no more than the Decode array covers. Without a Decode array the raster is
	 * returned unchanged; otherwise a changed copy is returned.
	 */
	protected Raster applyDecodeArray(Raster raster, double[] decode, int numComponents, int bitsPerComponent) {
		if (decode == null) {
			return raster;
		}
		int bands = Math.min(Math.min(raster.getNumBands(), numComponents), decode.length / 2);
		int max = (1 << bitsPerComponent) - 1;
		WritableRaster out = raster.createCompatibleWritableRaster();
		out.setRect(raster);
		for (int y = 0; y < out.getHeight(); y++) {
			for (int x = 0; x < out.getWidth(); x++) {
				for (int b = 0; b < bands; b++) {
					double v = decode[2 * b] + out.getSample(x, y, b) * (decode[2 * b + 1] - decode[2 * b]) / max;
					out.setSample(x, y, b, Math.max(0, Math.min(max, (int) Math.round(v * max))));
				}
			}
		}
		return out;
	}
}
