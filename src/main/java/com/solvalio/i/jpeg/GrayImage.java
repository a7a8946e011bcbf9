package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;

/**
 * A DeviceGray image, decoded when it is created. The Decode array and the mask are not applied
 * yet.
 */
public class GrayImage extends ImageDecoder {
	private BufferedImage image;

	public GrayImage(PdfStream stream, SoftMask mask) throws PdfException {
		this(stream, BufferedImage.TYPE_BYTE_GRAY, 1);
	}

	/**
	 * An image of the given type with that many samples a pixel, as RgbImage uses it.
	 */
	protected GrayImage(PdfStream stream, int imageType, int components) throws PdfException {
		image = new BufferedImage(GeometryUtil.toInt(stream.get(WIDTH)), GeometryUtil.toInt(stream.get(HEIGHT)), imageType);
		writeSamples(image.getRaster(), stream.getData(), components, GeometryUtil.toInt(stream.get(BITS_PER_COMPONENT)));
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
