package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A JPXDecode image, decoded when it is created by an ImageIO reader for JPEG 2000; without such a
 * reader it throws. The color space and the mask are not applied yet.
 */
public class JpxImage extends ImageDecoder {
	private BufferedImage image;

	public JpxImage(PdfStream stream, ColorSpace colorSpace, SoftMask mask) throws PdfException, IOException {
		image = ImageIO.read(new ByteArrayInputStream(stream.getData()));
		if (image == null) {
			throw new PdfException("No JPEG 2000 reader for JPXDecode image."); //$NON-NLS-1$
		}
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
