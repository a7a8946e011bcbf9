/*
 * Encodes one BufferedImage with the first ImageIO writer for a format name and embeds a
 * resolution in the image metadata. write flattens alpha images onto white for JPEG and BMP, then
 * asks metadata for the writer's default image metadata with the dpi merged in. setResolution
 * picks the native PNG pHYs chunk, the JPEG JFIF segment or the standard pixel-size tree.
 * ImageExporter reuses metadata for multi-page sequences.
 */
package com.solvalio.document.writer;

import com.solvalio.pdf.ImageExportOptions;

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
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes rendered pages in an ImageIO format, with their resolution where the format keeps one.
 */
public class ImageWriter {
	private ImageWriter() {
	}

	/**
	 * The options carry one dpi value, used for both axes.
	 */
	public static void write(OutputStream out, BufferedImage image, ImageExportOptions options) throws IOException {
		write(out, image, options.getFormat(), options.getDpi(), options.getDpi());
	}

	/**
	 * For a format without alpha (JPEG, BMP) the image is first drawn on white.
	 */
	static void write(OutputStream out, BufferedImage image, String format, int xdpi, int ydpi) throws IOException {
		Iterator writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext()) {
			// A format with no registered writer fails here, before anything is written to out.
			throw new IOException(new StringBuffer("No writer for image format ").append(format).toString()); //$NON-NLS-1$
		}
		javax.imageio.ImageWriter writer = (javax.imageio.ImageWriter) writers.next();

		String f = format.toLowerCase();
		// startsWith("jp") covers jpg and jpeg. Only images whose colour model has alpha are
		// converted; opaque images go through unchanged.
		if (image.getColorModel().hasAlpha() && (f.startsWith("jp") || f.equals("bmp"))) { //$NON-NLS-1$ //$NON-NLS-2$
			// Drawing onto a white TYPE_INT_RGB canvas leaves no alpha channel: transparent pixels
			// come out white and partly transparent ones blend toward white.
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = rgb;
		}

		ImageWriteParam param = writer.getDefaultWriteParam();
		// Metadata is built from the converted image, so its type matches the image that is
		// written.
		IIOMetadata meta = metadata(writer, image, f, xdpi, ydpi);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			// Null stream metadata; the write param is the writer's default, so compression
			// settings are the plug-in's own.
			writer.write(null, new IIOImage(image, null, meta), param);
		} finally {
			ios.close();
			writer.dispose();
		}
	}

	/**
	 * The writer's metadata for the image with the resolution set where the format keeps one.
	 */
	static IIOMetadata metadata(javax.imageio.ImageWriter writer, BufferedImage image, String f, int xdpi, int ydpi) {
		// The default metadata depends on the image type, so one writer may give different trees
		// for gray and RGB images.
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam());
		// Null or read-only metadata cannot take the resolution, so the image is written with the
		// writer's defaults.
		if (meta == null || meta.isReadOnly())
			return meta;
		try {
			setResolution(meta, f, xdpi, ydpi);
		} catch (RuntimeException e) {
			// a plug-in that cannot take the resolution (such as another BMP writer) writes without it
			return writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam());
		}
		return meta;
	}

	private static void setResolution(IIOMetadata meta, String f, int xdpi, int ydpi) {
		// The format name arrives lower-cased. A dpi of zero or less skips every branch and leaves
		// the defaults.
		if (f.equals("png") && xdpi > 0 && ydpi > 0) { //$NON-NLS-1$
			// set natively: the PNG plugin misreads the standard pixel size
			IIOMetadataNode phys = new IIOMetadataNode("pHYs"); //$NON-NLS-1$
			// pHYs counts pixels per metre at 0.0254 m per inch, so 300 dpi gives round(11811.02)
			// = 11811 and 72 dpi gives 2835.
			phys.setAttribute("pixelsPerUnitXAxis", String.valueOf(Math.round(xdpi / 0.0254))); //$NON-NLS-1$
			phys.setAttribute("pixelsPerUnitYAxis", String.valueOf(Math.round(ydpi / 0.0254))); //$NON-NLS-1$
			phys.setAttribute("unitSpecifier", "meter"); //$NON-NLS-1$ //$NON-NLS-2$
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0"); //$NON-NLS-1$
			root.appendChild(phys);
			try {
				// Merges only this pHYs node into the writer's default PNG metadata.
				meta.mergeTree("javax_imageio_png_1.0", root); //$NON-NLS-1$
			} catch (IIOInvalidTreeException e) {
				// written without resolution
			}
		} else if (f.startsWith("jp") && xdpi > 0 && ydpi > 0) { //$NON-NLS-1$
			// JFIF density in dots an inch
			String jpegFormat = "javax_imageio_jpeg_image_1.0"; //$NON-NLS-1$
			// The JPEG native tree is edited in place and written back whole with setFromTree,
			// unlike the merge used for the other formats.
			Element tree = (Element) meta.getAsTree(jpegFormat);
			NodeList jfif = tree.getElementsByTagName("app0JFIF"); //$NON-NLS-1$
			// When the tree has no app0JFIF node, the resolution is left out.
			if (jfif.getLength() > 0) {
				Element e = (Element) jfif.item(0);
				// resUnits 1 makes Xdensity and Ydensity dots per inch, so the dpi values are
				// stored as they are.
				e.setAttribute("resUnits", "1"); //$NON-NLS-1$ //$NON-NLS-2$
				e.setAttribute("Xdensity", String.valueOf(xdpi)); //$NON-NLS-1$
				e.setAttribute("Ydensity", String.valueOf(ydpi)); //$NON-NLS-1$
				try {
					meta.setFromTree(jpegFormat, tree);
				} catch (IIOInvalidTreeException ex) {
					// written without resolution
				}
			}
		} else if (meta.isStandardMetadataFormatSupported() && xdpi > 0 && ydpi > 0) {
			// the standard tree gives the size of a pixel in millimetres
			IIOMetadataNode h = new IIOMetadataNode("HorizontalPixelSize"); //$NON-NLS-1$
			// 25.4 mm per inch divided by dpi: 300 dpi gives about 0.0847 mm per pixel, which
			// getDimensions in ImageExporter divides back to 300.
			h.setAttribute("value", String.valueOf(25.4 / xdpi)); //$NON-NLS-1$
			IIOMetadataNode v = new IIOMetadataNode("VerticalPixelSize"); //$NON-NLS-1$
			v.setAttribute("value", String.valueOf(25.4 / ydpi)); //$NON-NLS-1$
			IIOMetadataNode dim = new IIOMetadataNode("Dimension"); //$NON-NLS-1$
			dim.appendChild(h);
			dim.appendChild(v);
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0"); //$NON-NLS-1$
			root.appendChild(dim);
			try {
				// This branch serves TIFF, BMP and other writers that support the standard tree. A
				// rejected tree is ignored here, and a RuntimeException from a plug-in is handled
				// in metadata.
				meta.mergeTree("javax_imageio_1.0", root); //$NON-NLS-1$
			} catch (IIOInvalidTreeException e) {
				// the format keeps no resolution
			}
		}
	}
}
