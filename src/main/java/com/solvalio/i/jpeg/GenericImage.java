package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * An image in any color space, decoded when it is created: each pixel goes through the color
 * space's toColor. The Decode array and the mask are not applied yet.
 */
public class GenericImage extends ImageDecoder {
	private BufferedImage image;

	public GenericImage(PdfStream stream, ColorSpace colorSpace, SoftMask mask) throws PdfException {
		int width = GeometryUtil.toInt(stream.get(WIDTH));
		int height = GeometryUtil.toInt(stream.get(HEIGHT));
		int numComponents = colorSpace.getNumComponents();
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, numComponents, null);
		writeSamples(raster, stream.getData(), numComponents, GeometryUtil.toInt(stream.get(BITS_PER_COMPONENT)));

		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] pixel = new int[numComponents];
		float[] components = new float[numComponents];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				raster.getPixel(x, y, pixel);
				for (int c = 0; c < numComponents; c++) {
					components[c] = pixel[c] / 255f;
				}
				image.setRGB(x, y, colorSpace.toColor(components).getRGB());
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
