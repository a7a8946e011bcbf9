/*
 * Decodes gray images, and RGB ones through the protected constructor, straight into a
 * BufferedImage of the matching type. Samples go into its raster, an optional Decode array
 * rewrites that raster, and an optional soft mask replaces the image.
 */
package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;

/**
 * A DeviceGray image, decoded when it is created, with its Decode array and its mask applied.
 */
public class GrayImage extends ImageDecoder {
	private BufferedImage image;

	public GrayImage(PdfStream stream, SoftMask mask) throws PdfException {
		this(stream, BufferedImage.TYPE_BYTE_GRAY, 1, mask);
	}

	/**
	 * An image of the given type with that many samples a pixel, as RgbImage uses it. The samples
	 * are scaled to 0..255 before the Decode array maps them.
	 */
	protected GrayImage(PdfStream stream, int imageType, int components, SoftMask mask) throws PdfException {
		image = new BufferedImage(GeometryUtil.toInt(stream.get(WIDTH)), GeometryUtil.toInt(stream.get(HEIGHT)), imageType);
		writeSamples(image.getRaster(), stream.getData(), components, GeometryUtil.toInt(stream.get(BITS_PER_COMPONENT)));
		double[] decode = readDecodeArray((PdfArray) stream.get(DECODE));
		// Without a Decode array the raster is kept as written; with one, setData copies the
		// returned raster over the image.
		if (decode != null)
			image.setData(applyDecodeArray(image.getRaster(), decode, components, 8));
		// The mask result replaces image, so toImage and the getters see the masked size and
		// pixels.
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
