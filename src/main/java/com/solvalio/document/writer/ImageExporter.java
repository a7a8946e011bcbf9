/*
 * Turns a document into an image file and reads back the resolution stored in image metadata.
 * export takes the first ImageIO writer for the requested format; when that writer can write a
 * multi-image sequence and the document has two or more pages, each page is rendered at the
 * options' dpi and appended with metadata from ImageWriter.metadata. Otherwise only page 0 goes
 * through ImageWriter.write. getDimensions reverses the conversion ImageWriter makes for the
 * standard metadata tree, turning millimetres per pixel back into dots per inch.
 */
package com.solvalio.document.writer;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.ImageExportOptions;
import com.solvalio.pdf.PdfException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

/**
 * Writes documents as image files and reads the resolution of image files.
 */
public class ImageExporter {
	private ImageExporter() {
	}

	/**
	 * The horizontal and vertical resolution in dpi that the image metadata gives; 72 where it
	 * gives none.
	 */
	public static int[] getDimensions(IIOMetadata metadata) {
		// Index 0 is horizontal and 1 vertical, matching names below; either stays 72 when its
		// node is absent or its value is not positive.
		int[] dpi = new int[] { 72, 72 };
		if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
			return dpi;
		}
		// The standard tree is format-neutral, so the same lookup works for every plug-in that
		// supports it.
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0"); //$NON-NLS-1$
		String[] names = new String[] { "HorizontalPixelSize", "VerticalPixelSize" }; //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < 2; i++) {
			NodeList nodes = root.getElementsByTagName(names[i]);
			if (nodes.getLength() > 0) {
				// millimetres a pixel
				double mm = Double.parseDouble(((IIOMetadataNode) nodes.item(0)).getAttribute("value")); //$NON-NLS-1$
				if (mm > 0) {
					// 25.4 mm per inch divided by mm per pixel: 0.254 gives 100, and 0.0847 gives
					// round(299.88) = 300.
					dpi[i] = (int) Math.round(25.4 / mm);
				}
			}
		}
		return dpi;
	}

	/**
	 * Every page where the format holds a sequence of images (TIFF, GIF); the first page otherwise.
	 * The JDK's JPEG writer answers canWriteSequence with true, but a JPEG file holds one image.
	 */
	public static void export(OutputStream out, PdfDocument doc, ImageExportOptions options) throws IOException, PdfException {
		Iterator writers = ImageIO.getImageWritersByFormatName(options.getFormat());
		javax.imageio.ImageWriter writer = writers.hasNext() ? (javax.imageio.ImageWriter) writers.next() : null;
		// Falls back to a single image when there is no writer, the document has zero or one page,
		// the writer cannot write sequences, or the format name starts with jp (jpg, jpeg). With
		// zero pages nothing is written at all.
		if (writer == null || doc.getPageCount() < 2 || !writer.canWriteSequence()
				|| options.getFormat().toLowerCase().startsWith("jp")) { //$NON-NLS-1$
			if (doc.getPageCount() > 0) {
				ImageWriter.write(out, doc.getPage(0).renderImage(options.getDpi()), options);
			}
			return;
		}
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			// prepareWriteSequence must come before writeToSequence, and endWriteSequence finishes
			// the sequence; null means no stream metadata.
			writer.prepareWriteSequence(null);
			for (int i = 0; i < doc.getPageCount(); i++) {
				BufferedImage page = doc.getPage(i).renderImage(options.getDpi());
				writer.writeToSequence(new IIOImage(page, null, ImageWriter.metadata(writer, page, options.getFormat()
						.toLowerCase(), options.getDpi(), options.getDpi())), null);
			}
			writer.endWriteSequence();
		} finally {
			// Closing the stream and disposing the writer both run even when rendering or writing
			// a page throws.
			ios.close();
			writer.dispose();
		}
	}
}
