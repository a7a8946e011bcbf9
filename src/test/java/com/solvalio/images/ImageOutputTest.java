/*
 * Writes a test page, a two-page document and an extractor's page to streams and files in each
 * format, then reads the bytes back through ImageIO. Each read checks the format, the image count,
 * the pixel size and the stored resolution. Pixel size is page points times dpi over 72, and
 * colours are checked at points inside the red square.
 */
package com.solvalio.images;

import static org.junit.Assert.*;

import com.solvalio.core.ImageOptions;
import com.solvalio.core.ImageOutputParams;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.document.writer.ImageExporter;
import com.solvalio.render.OnePage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class ImageOutputTest {
	static final String RED = "1 0 0 rg 10 10 50 30 re f";

	/** Format name, page count, width, height and horizontal dpi of the first image. */
	static String describe(byte[] file) throws Exception {
		// The first reader ImageIO finds decides the format from the bytes themselves, and
		// getNumImages(true) makes it count every image, which a multi-page TIFF needs.
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file));
		Iterator readers = ImageIO.getImageReaders(in);
		ImageReader reader = (ImageReader) readers.next();
		reader.setInput(in);
		int[] dpi = ImageExporter.getDimensions(reader.getImageMetadata(0));
		return reader.getFormatName().toLowerCase() + " " + reader.getNumImages(true) + " " + reader.getWidth(0) + "x"
				+ reader.getHeight(0) + " " + dpi[0];
	}

	static BufferedImage read(byte[] file) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(file));
	}

	@Test
	public void pagesAreWrittenInEachFormatAtTheirResolution() throws Exception {
		PdfPage page = OnePage.open(200, 100, 0, RED, "<<>>").getPage(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		page.writeJpeg(out, 144, 0.9F);
		assertEquals("jpeg 1 400x200 144", describe(out.toByteArray()));
		// At 144 dpi the image runs y down from the page top, so page y 10 to 40 becomes rows 120
		// to 180 and x 10 to 60 becomes columns 20 to 120.
		int red = read(out.toByteArray()).getRGB(60, 150);
		// JPEG is lossy, so a near red passes: the red byte above 240 and green and blue close to
		// zero.
		assertTrue((red >> 16 & 0xFF) > 240 && (red & 0xFFFF) < 0x1010);
		// a lower quality gives a smaller file
		ByteArrayOutputStream low = new ByteArrayOutputStream();
		page.writeJpeg(low, 144, 0.1F);
		assertTrue(low.size() < out.size());

		out.reset();
		page.writeImage(out, 100);
		// At 100 dpi the page is 200 * 100 / 72 = 277.8 by 138.9 pixels, and both sides are
		// truncated, not rounded.
		assertEquals("tif 1 277x138 100", describe(out.toByteArray()));
		out.reset();
		page.writeBitmap(out, 36);
		assertEquals("png 1 100x50 36", describe(out.toByteArray()));
		// PNG keeps the colour exactly and opaque, so the full ARGB value is compared; at 36 dpi
		// the square covers columns 5 to 30, rows 30 to 45.
		assertEquals(0xFFFF0000, read(out.toByteArray()).getRGB(15, 40));
		out.reset();
		page.writeWithFormat(out, 72, "bmp");
		assertEquals("bmp 1 200x100 72", describe(out.toByteArray()));
		out.reset();
		page.writeWithParams(out, new ImageOptions(72, "gif"));
		assertEquals("gif 1 200x100 72", describe(out.toByteArray()));
	}

	@Test
	public void documentsAreWrittenAsMultiPageTiffOrTheirFirstPage() throws Exception {
		PdfDocument doc = OnePage.open(200, 100, 0, RED, "<<>>");
		doc.importPage(OnePage.open(100, 300, 0, RED, "<<>>").getPage(0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The pages differ in size; the TIFF holds both, its first image being the first page at
		// 144 dpi.
		doc.saveAsImage(out, 144, "tiff");
		assertEquals("tif 2 400x200 144", describe(out.toByteArray()));
		out.reset();
		// Formats other than TIFF keep only the first page, here the 200 by 100 one.
		doc.saveAsImage(out, new ImageOptions(72, "png"));
		assertEquals("png 1 200x100 72", describe(out.toByteArray()));
		// JPEG holds one image, though the JDK's writer says it can write a sequence
		out.reset();
		doc.saveAsImage(out, new ImageOptions(72, "jpg"));
		assertEquals("jpeg 1 200x100 72", describe(out.toByteArray()));
	}

	@Test
	public void imageExtractorSavesPagesAndDocuments() throws Exception {
		ImageExtractor ie = new ImageExtractor(new ByteArrayInputStream(OnePage.bytes(200, 100, 0, RED, "<<>>")), null);
		File file = File.createTempFile("page", ".img");
		try {
			// Every save overwrites the same temporary file, and its .img suffix does not choose
			// the format: a dpi alone gives TIFF, a quality gives JPEG, and params name the
			// format.
			ie.saveImage(0, file.getPath(), 72);
			assertEquals("tif 1 200x100 72", describe(java.nio.file.Files.readAllBytes(file.toPath())));
			ie.saveImage(0, file.getPath(), 144, 0.8F);
			assertEquals("jpeg 1 400x200 144", describe(java.nio.file.Files.readAllBytes(file.toPath())));
			ie.saveImage(0, file.getPath(), new ImageOutputParams(36, "png"));
			assertEquals("png 1 100x50 36", describe(java.nio.file.Files.readAllBytes(file.toPath())));
			ie.saveAll(file.getPath(), 72, "tiff");
			assertEquals("tif 1 200x100 72", describe(java.nio.file.Files.readAllBytes(file.toPath())));
			ie.saveAll(file.getPath(), new ImageOutputParams(36, "jpeg"));
			assertEquals("jpeg 1 100x50 36", describe(java.nio.file.Files.readAllBytes(file.toPath())));
		} finally {
			file.delete();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ie.saveImage(0, out, 36);
		assertEquals("tif 1 100x50 36", describe(out.toByteArray()));
		out.reset();
		ie.saveImage(0, out, 36, 0.5F);
		assertEquals("jpeg 1 100x50 36", describe(out.toByteArray()));
		out.reset();
		ie.saveImage(0, out, new ImageOutputParams(72, "bmp"));
		assertEquals("bmp 1 200x100 72", describe(out.toByteArray()));
		out.reset();
		ie.write(out, new ImageOutputParams(72, "png"));
		assertEquals("png 1 200x100 72", describe(out.toByteArray()));
	}
}
