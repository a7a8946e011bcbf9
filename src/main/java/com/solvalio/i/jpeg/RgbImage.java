package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;

/**
 * A DeviceRGB image, decoded when it is created. The Decode array and the mask are not applied
 * yet.
 */
public class RgbImage extends ImageDecoder {
	private BufferedImage image;

	public RgbImage(PdfStream stream, SoftMask mask) throws PdfException {
		image = new BufferedImage(GeometryUtil.toInt(stream.get(WIDTH)), GeometryUtil.toInt(stream.get(HEIGHT)),
				BufferedImage.TYPE_INT_RGB);
		writeSamples(image.getRaster(), stream.getData(), 3, GeometryUtil.toInt(stream.get(BITS_PER_COMPONENT)));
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
