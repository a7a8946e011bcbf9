/*
 * Decodes JBIG2 data through the first ImageIO reader registered for jbig2, cast to the pdfbox
 * JBIG2ImageReader and optionally primed with global segments. Every image the reader finds
 * becomes a page whose bitmap is packed by toBitmap. IO and runtime failures come out as
 * Jbig2Exception.
 */
package com.solvalio.jbig2.decoder;

import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.jbig2.page.Jbig2Page;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;

/**
 * Decodes JBIG2 data as a PDF stream embeds it, handing the decoding on to
 * org.apache.pdfbox:jbig2-imageio through its ImageIO reader.
 */
public class Jbig2Decoder {

	/**
	 * The decoded pages (Jbig2Page), in order. globals, the JBIG2Globals segments, may be null;
	 * embedded is true for data without a JBIG2 file header (the reader tells the two apart by
	 * itself).
	 */
	public static Vector decode(byte[] globals, byte[] data, boolean embedded) throws Jbig2Exception {
		Iterator readers = ImageIO.getImageReadersByFormatName("jbig2"); //$NON-NLS-1$
		if (!readers.hasNext())
			throw new Jbig2Exception("No JBIG2 reader."); //$NON-NLS-1$
		JBIG2ImageReader reader = (JBIG2ImageReader) readers.next();
		try {
			if (globals != null)
				reader.setGlobals(reader.processGlobals(ImageIO.createImageInputStream(new ByteArrayInputStream(globals))));
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
			Vector pages = new Vector();
			// Passing true lets the reader scan the whole stream to count its pages.
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++)
				pages.add(new Jbig2Page(toBitmap(reader.readRaster(i, null))));
			return pages;
		} catch (IOException e) {
			throw new Jbig2Exception(new StringBuffer("JBIG2 decoding failed: ").append(e.getMessage()).toString()); //$NON-NLS-1$
		} catch (RuntimeException e) {
			// Runtime errors from the reader on malformed data are wrapped too, with the
			// exception's own text.
			throw new Jbig2Exception(new StringBuffer("JBIG2 decoding failed: ").append(e).toString()); //$NON-NLS-1$
		} finally {
			// Runs on success and on failure, releasing the reader once the pages are built or an
			// error is wrapped.
			reader.dispose();
		}
	}

	/**
	 * The reader's raster holds 0 for black; the page bitmap holds 1 for black, each row padded to
	 * whole bytes.
	 */
	private static byte[] toBitmap(Raster raster) {
		int width = raster.getWidth();
		// Rows are padded to whole bytes: a width of 10 gives a stride of 2, and x 9 sets bit 0x40
		// of the row's second byte.
		int stride = (width + 7) / 8;
		byte[] bitmap = new byte[stride * raster.getHeight()];
		int[] row = new int[width];
		for (int y = 0; y < raster.getHeight(); y++) {
			raster.getSamples(raster.getMinX(), raster.getMinY() + y, width, 1, 0, row);
			for (int x = 0; x < width; x++) {
				if (row[x] == 0)
					bitmap[y * stride + x / 8] |= 0x80 >> (x & 7);
			}
		}
		return bitmap;
	}
}
