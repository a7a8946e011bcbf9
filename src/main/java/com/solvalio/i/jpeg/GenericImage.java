/*
 * Decodes an image in any color space pixel by pixel. Samples are unpacked into a byte raster,
 * scaled to 0..1 by dividing by 255, mapped through the Decode pair for their component, and
 * converted to RGB by the color space. A Lab image without Decode gets its default ranges built
 * here. The optional soft mask, given this decoder as well, then replaces the image, and the
 * getters report the result's size.
 */
package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.LabColorSpace;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * An image in any color space, decoded when it is created: each pixel, its samples scaled to 0..1
 * and mapped by the Decode array (for Lab by default onto L*, a* and b*), goes through the color
 * space's toColor; then the mask is applied.
 */
public class GenericImage extends ImageDecoder {
	private BufferedImage image;

	public GenericImage(PdfStream stream, ColorSpace colorSpace, SoftMask mask) throws PdfException {
		int width = GeometryUtil.toInt(stream.get(WIDTH));
		int height = GeometryUtil.toInt(stream.get(HEIGHT));
		int numComponents = colorSpace.getNumComponents();
		// Byte bands hold 0..255, which is why the loop divides by 255.
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, numComponents, null);
		writeSamples(raster, stream.getData(), numComponents, GeometryUtil.toInt(stream.get(BITS_PER_COMPONENT)));
		double[] decode = readDecodeArray((PdfArray) stream.get(DECODE));
		if (decode == null && colorSpace instanceof LabColorSpace) {
			// L* takes 0..100, a* and b* their Range (-100..100 unless the image's own array gives it)
			decode = new double[] { 0, 100, -100, 100, -100, 100 };
			PdfObject cs = stream.get("ColorSpace"); //$NON-NLS-1$
			PdfArray range = cs instanceof PdfArray && ((PdfArray) cs).size() > 1
					&& ((PdfArray) cs).get(1) instanceof PdfDictionary
					? (PdfArray) ((PdfDictionary) ((PdfArray) cs).get(1)).get("Range") : null; //$NON-NLS-1$
			// For example, a Range of [-128 127 -128 127] makes decode {0, 100, -128, 127, -128,
			// 127}; at most four entries are read.
			for (int i = 0; range != null && i < 4 && i < range.size(); i++)
				decode[2 + i] = GeometryUtil.toDouble(range.get(i));
		}

		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] pixel = new int[numComponents];
		float[] components = new float[numComponents];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				raster.getPixel(x, y, pixel);
				for (int c = 0; c < numComponents; c++) {
					components[c] = pixel[c] / 255f;
					// Components with no Decode pair keep their 0..1 value; with [0 100], a sample
					// of 51 gives 0.2 and then 20.
					if (decode != null && decode.length > 2 * c + 1)
						components[c] = (float) (decode[2 * c] + components[c] * (decode[2 * c + 1] - decode[2 * c]));
				}
				image.setRGB(x, y, colorSpace.toColor(components).getRGB());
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
