/*
 * Decodes an Indexed image by unpacking one sample per pixel at the stored bit depth and
 * optionally remapping it with the Decode pair. The indexed color space then turns the result into
 * RGB, and an optional soft mask replaces the image.
 */
package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.color.IndexedColorSpace;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;

/**
 * An Indexed image, decoded when it is created: each sample, mapped by the Decode array (default
 * [0 2^bpc-1]), is a palette index given to the color space's toColor; then the mask is applied.
 */
public class IndexedImage extends ImageDecoder {
	private BufferedImage image;

	public IndexedImage(PdfStream stream, IndexedColorSpace colorSpace, SoftMask mask) throws PdfException {
		int width = GeometryUtil.toInt(stream.get(WIDTH));
		int height = GeometryUtil.toInt(stream.get(HEIGHT));
		int bitsPerComponent = GeometryUtil.toInt(stream.get(BITS_PER_COMPONENT));
		int[][] indexes = decodeSamples(stream.getData(), 1, height, width, bitsPerComponent);
		double[] decode = readDecodeArray((PdfArray) stream.get(DECODE));
		// Used only with Decode; with a null Decode the indexes pass through unchanged.
		int max = (1 << bitsPerComponent) - 1;

		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		float[] index = new float[1];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				index[0] = indexes[y][x];
				if (decode != null && decode.length > 1)
					index[0] = (float) (decode[0] + index[0] * (decode[1] - decode[0]) / max);
				image.setRGB(x, y, colorSpace.toColor(index).getRGB());
			}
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
