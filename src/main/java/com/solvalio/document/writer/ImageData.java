package com.solvalio.document.writer;

import com.solvalio.document.ImageParams;
import com.solvalio.pdf.PdfException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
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
		return create(ImageIO.read(file));
	}

	public static ImageData load(InputStream in) throws IOException, PdfException {
		return create(ImageIO.read(in));
	}

	private static ImageData create(BufferedImage image) throws IOException, PdfException {
		if (image == null) {
			throw new IOException("Unknown image format."); //$NON-NLS-1$
		}
		return new ImageData(image, 72, 72, 0, 0);
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// ImageIcon waits until the image is loaded, so its size is known
		Image loaded = new ImageIcon(image).getImage();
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
		return scaleX / horizontalDpi;
	}

	public double getHeightInches() {
		return scaleY / verticalDpi;
	}
}
