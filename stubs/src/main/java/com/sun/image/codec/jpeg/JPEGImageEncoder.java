/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, from the JPEG codec of JDK 6 that later
 * JDKs removed. Own code over javax.imageio; only the members this project calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes a JFIF file with the quality and density of a JPEGEncodeParam.
 */
public class JPEGImageEncoder {
	private OutputStream out;

	JPEGImageEncoder(OutputStream out) {
		this.out = out;
	}

	/**
	 * An image with alpha is first drawn on white, since JFIF has no alpha.
	 */
	public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
		// The JDK 6 codec wrote the alpha of such an image as a fourth channel instead of
		// flattening it.
		if (image.getColorModel().hasAlpha()) {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = rgb;
		}

		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg"); //$NON-NLS-1$
		if (!writers.hasNext()) {
			throw new IOException("No JPEG writer."); //$NON-NLS-1$
		}
		ImageWriter writer = (ImageWriter) writers.next();
		ImageWriteParam wp = writer.getDefaultWriteParam();
		wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		wp.setCompressionQuality(param.quality);

		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), wp);
		String format = "javax_imageio_jpeg_image_1.0"; //$NON-NLS-1$
		Element tree = (Element) meta.getAsTree(format);
		NodeList jfif = tree.getElementsByTagName("app0JFIF"); //$NON-NLS-1$
		if (jfif.getLength() > 0) {
			Element e = (Element) jfif.item(0);
			e.setAttribute("resUnits", String.valueOf(param.densityUnit)); //$NON-NLS-1$
			e.setAttribute("Xdensity", String.valueOf(param.xDensity)); //$NON-NLS-1$
			e.setAttribute("Ydensity", String.valueOf(param.yDensity)); //$NON-NLS-1$
			meta.setFromTree(format, tree);
		}

		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, meta), wp);
		} finally {
			ios.close();
			writer.dispose();
		}
	}
}
