/*
 * Turns a one-bit stencil mask into an ARGB image where painted samples are opaque black and the
 * rest stay fully transparent. It can also give the painted area as a vector shape, built lazily
 * from that image. JBIG2 data is inverted after decoding because its bitmap holds 1 for black,
 * while other data is read as is.
 */
package com.solvalio.i.jpeg;

import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * A stencil mask (ImageMask true), decoded when it is created: painted samples become opaque
 * black and the others transparent. A sample 0 is painted, or a sample 1 when Decode is [1 0].
 * JBIG2 data is decoded here; its black pixels are samples 0.
 */
public class ImageMaskDecoder extends ImageDecoder {
	private BufferedImage image;
	private GeneralPath shape;

	public ImageMaskDecoder(PdfStream stream) throws PdfException {
		int width = GeometryUtil.toInt(stream.get(WIDTH));
		int height = GeometryUtil.toInt(stream.get(HEIGHT));
		byte[] data;
		if (stream.hasFilter("JBIG2Decode")) { //$NON-NLS-1$
			try {
				data = Jbig2Image.decodeFirstPage(stream).getBitmapData();
			} catch (Jbig2Exception e) {
				throw new PdfException(e.getMessage());
			}
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) ~data[i];
		} else {
			data = stream.getData();
		}
		int[][] bits = decodeSamples(data, 1, height, width, 1);
		double[] decode = readDecodeArray((PdfArray) stream.get(DECODE));
		// Only a Decode array starting with 1 flips the painted value; for example, [1 0] paints
		// samples of 1.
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

	/**
	 * The painted samples as a shape in image space: one unit a sample, the first row at y 0.
	 */
	public synchronized Shape getShape() {
		if (shape == null) {
			shape = new GeneralPath();
			int width = image.getWidth();
			for (int y = 0; y < image.getHeight(); y++) {
				int start = -1;
				// x runs one past the last column so that a run reaching the row's end is still
				// closed.
				for (int x = 0; x <= width; x++) {
					// Unpainted pixels are 0, since a new ARGB image starts all zero and only
					// painted pixels are set.
					if (x < width && image.getRGB(x, y) != 0) {
						if (start < 0)
							start = x;
					} else if (start >= 0) {
						// one rectangle a run of painted samples; the runs of a row never overlap
						shape.moveTo(start, y);
						shape.lineTo(x, y);
						shape.lineTo(x, y + 1);
						shape.lineTo(start, y + 1);
						shape.closePath();
						start = -1;
					}
				}
			}
		}
		return shape;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
