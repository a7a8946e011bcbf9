package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;

import java.awt.image.BufferedImage;

/**
 * A stencil mask (ImageMask true), decoded when it is created: painted samples become opaque
 * black and the others transparent. A sample 0 is painted, or a sample 1 when Decode is [1 0].
 */
public class ImageMaskDecoder extends ImageDecoder {
	private BufferedImage image;

	public ImageMaskDecoder(PdfStream stream) throws PdfException {
		int width = GeometryUtil.toInt(stream.get(WIDTH));
		int height = GeometryUtil.toInt(stream.get(HEIGHT));
		int[][] bits = decodeSamples(stream.getData(), 1, height, width, 1);
		double[] decode = readDecodeArray((PdfArray) stream.get(DECODE));
		int painted = decode != null && decode.length > 0 && decode[0] == 1 ? 1 : 0;

		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (bits[y][x] == painted) {
					image.setRGB(x, y, 0xFF000000);
				}
			}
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
