/*
 * Turns a BufferedImage into a PDF image stream dictionary plus its sample bytes, reading one row
 * at a time through getRGB. Images with one colour component are stored at one byte per pixel; all
 * others are stored as three RGB bytes. When the colour model has alpha, the alpha bytes go into a
 * second gray stream referenced as SMask. fromFile reads a file with ImageIO first.
 */
package com.solvalio.document.writer;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfPlaceholder;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image XObject: the pixels of an image, 8 bits a component, Flate-compressed, in DeviceGray
 * or DeviceRGB. Alpha is kept as a soft mask.
 */
public class ImageXObject extends PdfStream {
	/**
	 * Pixel size copied from the image, also written as Width and Height.
	 */
	private int width;
	private int height;

	public ImageXObject(BufferedImage image) throws PdfException {
		width = image.getWidth();
		height = image.getHeight();
		// Gray is chosen by component count, so an indexed or RGB image always becomes DeviceRGB.
		boolean gray = image.getColorModel().getNumColorComponents() == 1;

		put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Width", new PdfNumber(width)); //$NON-NLS-1$
		put("Height", new PdfNumber(height)); //$NON-NLS-1$
		put("ColorSpace", new PdfName(gray ? "DeviceGray" : "DeviceRGB")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
		put("Filter", new PdfName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$

		// The initial capacities are the exact sizes: a 100 x 50 RGB image holds 15000 bytes, and
		// a gray one 5000.
		ByteArrayOutputStream samples = new ByteArrayOutputStream(width * height * (gray ? 1 : 3));
		boolean hasAlpha = image.getColorModel().hasAlpha();
		ByteArrayOutputStream alpha = new ByteArrayOutputStream(hasAlpha ? width * height : 0);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			// getRGB returns default ARGB ints whatever the image type, so the byte extraction
			// below works for every image.
			image.getRGB(0, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++) {
				int rgb = row[x];
				if (hasAlpha)
					alpha.write(rgb >>> 24);
				if (gray) {
					// getRGB gives equal R, G and B for a gray pixel, so the low byte is the gray
					// level.
					samples.write(rgb & 0xff);
				} else {
					// Red, green and blue in that order, the DeviceRGB sample order.
					samples.write((rgb >> 16) & 0xff);
					samples.write((rgb >> 8) & 0xff);
					samples.write(rgb & 0xff);
				}
			}
		}
		setData(samples.toByteArray());
		if (hasAlpha) {
			// the mask has this image's entries, in gray
			PdfStream mask = new PdfStream(this);
			mask.put("ColorSpace", new PdfName("DeviceGray")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.setData(alpha.toByteArray());
			// Opaque images get no SMask entry at all.
			put("SMask", new PdfPlaceholder(mask)); //$NON-NLS-1$
		}
	}

	/**
	 * The image in a file ImageIO can read.
	 */
	public static ImageXObject fromFile(File file) throws IOException, PdfException {
		BufferedImage image = ImageIO.read(file);
		// ImageIO.read returns null rather than throwing when no reader recognises the file, so
		// that case becomes an IOException naming the file.
		if (image == null) {
			throw new IOException(new StringBuffer("Unknown image format: ").append(file).toString()); //$NON-NLS-1$
		}
		return new ImageXObject(image);
	}

	/**
	 * The width in pixels.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * The height in pixels.
	 */
	public int getHeight() {
		return height;
	}
}
