/*
 * Wraps a decoded image as an image XObject, recording its resolution and displayed size in
 * pixels; the inch sizes divide one by the other. Images come from a BufferedImage, an AWT Image
 * drawn into an ARGB buffer, or a file or stream decoded through ImageIO. For a JPEG, the file's
 * own bytes replace the stream data.
 */
package com.solvalio.document.writer;

import com.solvalio.document.ImageParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.util.StreamUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

/**
 * An image stored for a page, with the resolution and the displayed size in pixels that place it.
 */
public class ImageData extends ImageXObject {
	private int horizontalDpi;
	private int verticalDpi;
	private double scaleX;
	private double scaleY;

	/**
	 * A resolution of 0 is taken as 72 dpi; a displayed size of 0 as the pixel size.
	 */
	public ImageData(BufferedImage image, int horizontalDpi, int verticalDpi, int scaleX, int scaleY) throws PdfException {
		super(image);
		this.horizontalDpi = horizontalDpi > 0 ? horizontalDpi : 72;
		this.verticalDpi = verticalDpi > 0 ? verticalDpi : 72;
		this.scaleX = scaleX > 0 ? scaleX : getWidth();
		this.scaleY = scaleY > 0 ? scaleY : getHeight();
	}

	/**
	 * An AWT image at 72 dpi.
	 */
	public ImageData(Image image, ImageParams params) throws PdfException {
		this(toBufferedImage(image), 72, 72, 0, 0);
	}

	public static ImageData load(File file) throws IOException, PdfException {
		InputStream in = new FileInputStream(file);
		try {
			return load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The image at the resolution its metadata gives; a JPEG keeps its own bytes, as DCTDecode.
	 */
	public static ImageData load(InputStream in) throws IOException, PdfException {
		// The whole input is held in memory so the same bytes can be decoded and, for a JPEG,
		// stored unchanged.
		byte[] bytes = StreamUtil.readAll(in);
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
		Iterator readers = ImageIO.getImageReaders(iis);
		if (!readers.hasNext()) {
			throw new IOException("Unknown image format."); //$NON-NLS-1$
		}
		// Only the first reader that claims the format is used, and only image 0 is read.
		ImageReader reader = (ImageReader) readers.next();
		try {
			reader.setInput(iis);
			int[] dpi = ImageExporter.getDimensions(reader.getImageMetadata(0));
			ImageData data = new ImageData(reader.read(0), dpi[0], dpi[1], 0, 0);
			// A file starting with the JPEG start-of-image marker FF D8 keeps its original bytes
			// under DCTDecode, in place of the data built from the decoded image.
			if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
				data.put("Filter", new PdfName("DCTDecode")); //$NON-NLS-1$ //$NON-NLS-2$
				data.setRawData(bytes);
			}
			return data;
		} finally {
			// Releases the reader even when reading the metadata or image fails.
			reader.dispose();
		}
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// ImageIcon waits until the image is loaded, so its size is known
		Image loaded = new ImageIcon(image).getImage();
		// A size of -1, reported for an image that could not load, becomes 1 pixel; ARGB keeps
		// transparency.
		BufferedImage b = new BufferedImage(Math.max(1, loaded.getWidth(null)), Math.max(1, loaded.getHeight(null)),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.drawImage(loaded, 0, 0, null);
		g.dispose();
		return b;
	}

	/**
	 * Scales the displayed size to the percentages of the pixel size.
	 */
	public void setSize(int percentX, int percentY) {
		// Example: percentX 50 on a 400-pixel-wide image gives a displayed width of 200.
		scaleX = getWidth() * percentX / 100.0;
		scaleY = getHeight() * percentY / 100.0;
	}

	public int getHorizontalDpi() {
		return horizontalDpi;
	}

	public int getVerticalDpi() {
		return verticalDpi;
	}

	/**
	 * The displayed width in pixels.
	 */
	public double getScaleX() {
		return scaleX;
	}

	/**
	 * The displayed height in pixels.
	 */
	public double getScaleY() {
		return scaleY;
	}

	public double getWidthInches() {
		// For example, 300 displayed pixels at 150 dpi is 2 inches. The divisor is never 0, as the
		// constructor replaces non-positive resolutions with 72.
		return scaleX / horizontalDpi;
	}

	public double getHeightInches() {
		return scaleY / verticalDpi;
	}
}
