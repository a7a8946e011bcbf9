/*
 * Reads JPEG 2000 data with whatever ImageIO reader is registered, and throws when none reads it.
 * When the dictionary names a color space that is neither gray nor RGB and has as many components
 * as the file has bands, RasterImages redraws the raster through that space. Otherwise the
 * reader's colours stand. An optional soft mask then replaces the result.
 */
package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.GrayColorSpace;
import com.solvalio.render.color.IndexedColorSpace;
import com.solvalio.render.color.RgbColorSpace;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A JPXDecode image, decoded when it is created by an ImageIO reader for JPEG 2000 (served by
 * jai-imageio-jpeg2000); without such a reader it throws. The file's own colours are kept unless
 * the dictionary names a space other than gray or RGB with as many components as the file has:
 * then the samples go through that space. The mask is applied last.
 */
public class JpxImage extends ImageDecoder {
	private BufferedImage image;

	public JpxImage(PdfStream stream, ColorSpace colorSpace, SoftMask mask) throws PdfException, IOException {
		image = ImageIO.read(new ByteArrayInputStream(stream.getData()));
		if (image == null) {
			throw new PdfException("No JPEG 2000 reader for JPXDecode image."); //$NON-NLS-1$
		}
		Raster raster = image.getRaster();
		if (stream.get("ColorSpace") != null && !(colorSpace instanceof RgbColorSpace) //$NON-NLS-1$
				&& !(colorSpace instanceof GrayColorSpace) && raster.getNumBands() == colorSpace.getNumComponents()) {
			// The bit depth of the first band is taken for all bands.
			int bits = image.getColorModel().getComponentSize(0);
			// an Indexed space takes the index itself, which the Decode pair [0 max] gives back
			double[] decode = colorSpace instanceof IndexedColorSpace ? new double[] { 0, (1 << bits) - 1 } : null;
			image = RasterImages.create(raster, bits, decode, colorSpace);
		}
		if (mask != null)
			image = mask.apply(image, this);
	}

	public BufferedImage toImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
