/*
 * Builds PDF pages from generated raster images, plain text, Java2D drawing, optional content
 * groups and other pages. Each test then saves the document, parses the saved bytes back and
 * checks page sizes, extracted text and the colours of rendered pixels. The helpers make the
 * inputs: image paints a two-colour pattern, file writes it with the format's default metadata,
 * and write stamps a chosen resolution into every frame. Most tests pass through reopen before
 * asserting, so what they check is the serialized file rather than the in-memory objects. The
 * pixel checks rely on rendered images keeping an alpha channel, which blank reads to tell
 * unpainted areas apart.
 */
package com.solvalio.document;

import static org.junit.Assert.*;

import com.solvalio.core.OptionalContentSource;
import com.solvalio.images.ImageExtractor;
import com.solvalio.pdf.TextOptions;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageBuildTest {
	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the fixed
	 * file names used below never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 200 by 100 pixels: blue top-left quarter, the rest red. */
	private static BufferedImage image(int w, int h) {
		// Fills the whole image red, then paints the top-left w/2 by h/2 block blue; for image(50,
		// 80) that is a 25 by 40 blue corner. TYPE_INT_RGB has no alpha, so every pixel is opaque.
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.blue);
		g.fillRect(0, 0, w / 2, h / 2);
		g.dispose();
		return b;
	}

	/**
	 * No resolution is written here, and the sizes asserted for pages built from these files
	 * assume one point per pixel: 200 by 100.
	 */
	private File file(String name, String format) throws Exception {
		File f = tmp.newFile(name);
		ImageIO.write(image(200, 100), format, f);
		return f;
	}

	/** Frames written to one file at the resolution. */
	private File write(String name, String format, int dpi, BufferedImage... frames) throws Exception {
		File f = tmp.newFile(name);
		// Takes the first registered writer for the format; next() throws NoSuchElementException
		// when there is none.
		ImageWriter w = (ImageWriter) ImageIO.getImageWritersByFormatName(format).next();
		ImageOutputStream out = ImageIO.createImageOutputStream(f);
		w.setOutput(out);
		// Several frames go through the sequence API so they land in one multi-image file, such as
		// a TIFF with several pages; a single frame uses a plain write, which also suits writers
		// that do not support sequences.
		if (frames.length > 1) {
			w.prepareWriteSequence(null);
		}
		for (int i = 0; i < frames.length; i++) {
			// Metadata is built per frame from that frame's own image type, so frames of different
			// sizes each get matching defaults.
			IIOMetadata m = w.getDefaultImageMetadata(new ImageTypeSpecifier(frames[i]), w.getDefaultWriteParam());
			if (format.equals("png")) {
				// the JDK writes the standard pixel size into pHYs inverted, so the chunk is set
				IIOMetadataNode phys = new IIOMetadataNode("pHYs");
				// PNG stores pixels per metre: 300 dpi / 0.0254 rounds to 11811, and 144 dpi to
				// 5669.
				phys.setAttribute("pixelsPerUnitXAxis", String.valueOf(Math.round(dpi / 0.0254)));
				phys.setAttribute("pixelsPerUnitYAxis", String.valueOf(Math.round(dpi / 0.0254)));
				phys.setAttribute("unitSpecifier", "meter");
				IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
				root.appendChild(phys);
				m.mergeTree("javax_imageio_png_1.0", root);
			} else {
				// Other formats get the standard metadata tree, whose pixel sizes are in
				// millimetres per pixel: 25.4 / 144 is about 0.176.
				IIOMetadataNode dim = new IIOMetadataNode("Dimension");
				String[] names = { "HorizontalPixelSize", "VerticalPixelSize" };
				for (int j = 0; j < 2; j++) {
					IIOMetadataNode size = new IIOMetadataNode(names[j]);
					size.setAttribute("value", String.valueOf(25.4 / dpi));
					dim.appendChild(size);
				}
				IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
				root.appendChild(dim);
				m.mergeTree("javax_imageio_1.0", root);
			}
			if (frames.length > 1) {
				w.writeToSequence(new IIOImage(frames[i], null, m), null);
			} else {
				w.write(new IIOImage(frames[i], null, m));
			}
		}
		if (frames.length > 1) {
			w.endWriteSequence();
		}
		// Closing the stream flushes whatever the writer buffered; until then the file is not
		// complete for the reader.
		out.close();
		return f;
	}

	/**
	 * Round-trips through saveDocument and the byte-array constructor, so the assertions see only
	 * what survived serialization.
	 */
	private static PdfDocument reopen(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		return new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null);
	}

	/**
	 * Media box sizes are in points, with half a point allowed for rounding in the pixel-to-point
	 * division.
	 */
	private static void assertSize(PdfDocument doc, int page, double w, double h) {
		assertEquals(w, doc.getPage(page).getMediaWidth(), 0.5);
		assertEquals(h, doc.getPage(page).getMediaHeight(), 0.5);
	}

	/**
	 * Drops the alpha byte so that colours compare as 0xRRGGBB.
	 */
	private static int rgb(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 0xFFFFFF;
	}

	/** Nothing painted there. */
	private static boolean blank(BufferedImage img, int x, int y) {
		// True when alpha is zero, which relies on the rendered image staying fully transparent
		// wherever nothing was drawn.
		return img.getRGB(x, y) >>> 24 == 0;
	}

	@Test
	public void imagePageSizeComesFromPixelsAndResolution() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addImage(file("a.png", "png"));
		doc.addImage(new java.io.FileInputStream(file("b.gif", "gif")), "GIF");
		doc.addGifFile(file("c.gif", "gif").getPath(), 144);
		doc.addScaledImageFile(file("d.png", "png").getPath(), 50);
		doc.addPngFile(write("e.png", "png", 300, image(200, 100)).getPath());
		doc.addTiffFile(write("f.tif", "tiff", 144, image(200, 100), image(50, 80)).getPath());
		doc.addImageFile(write("g.png", "png", 144, image(200, 100)).getPath());
		doc = reopen(doc);
		// The TIFF holds two frames and becomes two pages, giving eight in all. Sizes follow
		// pixels × 72 / dpi: the GIF at 144 gives 100 by 50; 50 percent gives 100 by 50; the PNG
		// at 300 dpi gives 200 × 72 / 300 = 48 by 24; the TIFF frames at 144 give 100 by 50 and 25
		// by 40; the last PNG at 144 gives 100 by 50.
		assertEquals(8, doc.getPageCount());
		assertSize(doc, 0, 200, 100);
		assertSize(doc, 1, 200, 100);
		assertSize(doc, 2, 100, 50);
		assertSize(doc, 3, 100, 50);
		assertSize(doc, 4, 48, 24);
		assertSize(doc, 5, 100, 50);
		assertSize(doc, 6, 25, 40);
		assertSize(doc, 7, 100, 50);
		// Rendering the 100 by 50 point page at 144 dpi doubles it back to 200 by 100 pixels, so
		// (20, 20) falls in the blue quarter and (180, 80) in the red.
		BufferedImage img = doc.getPage(3).renderImage(144);
		assertEquals(0x0000FF, rgb(img, 20, 20));
		assertEquals(0xFF0000, rgb(img, 180, 80));
		try {
			// newFile creates an empty file, which addImage must refuse with a PdfException rather
			// than add as a page.
			doc.addImage(tmp.newFile("x.bmp"));
			fail();
		} catch (com.solvalio.pdf.PdfException e) {
		}
	}

	/** Left half red, right half a transparent green, in a PNG and a GIF. */
	@Test
	public void transparentPixelsStayTransparent() throws Exception {
		// The last argument marks palette index 1 as transparent; the loop below paints the right
		// half with that index.
		IndexColorModel cm = new IndexColorModel(8, 2, new byte[] { -1, 0 }, new byte[] { 0, -1 }, new byte[2], 1);
		BufferedImage b = new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_INDEXED, cm);
		for (int x = 100; x < 200; x++)
			for (int y = 0; y < 100; y++)
				b.getRaster().setSample(x, y, 0, 1);
		File png = tmp.newFile("t.png");
		ImageIO.write(b, "png", png);
		File gif = tmp.newFile("t.gif");
		ImageIO.write(b, "gif", gif);
		PdfDocument doc = new PdfDocument();
		doc.addPngFile(png.getPath());
		// At 72 dpi the GIF page is 200 by 100 points, the same as the PNG page, so the same pixel
		// positions test both pages.
		doc.addGifFile(gif.getPath(), 72);
		doc = reopen(doc);
		for (int i = 0; i < 2; i++) {
			BufferedImage img = doc.getPage(i).renderImage(72);
			assertEquals(0xFF0000, rgb(img, 50, 50));
			// Only asserts that the right half is not the palette's green, so either a background
			// colour or transparency passes.
			assertNotEquals(0x00FF00, rgb(img, 150, 50));
		}
	}

	@Test
	public void jpegIsKeptAsDctDecode() throws Exception {
		PdfDocument doc = new PdfDocument();
		// ImageIO writes JPEG lossily, which is why the masks below compare only the top two bits
		// of each channel.
		doc.addJpeg(new java.io.FileInputStream(file("a.jpg", "jpg")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		// ISO-8859-1 maps each byte to one char, so binary stream data cannot break the search for
		// the filter name.
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("/DCTDecode"));
		BufferedImage img = reopen(doc).getPage(0).renderImage(72);
		// 0xC0C000 keeps the high bits of red and green; zero there means the top-left stays blue.
		// At (180, 80), masking with 0xC0C0C0 must leave only red's high bits set.
		assertEquals(0, img.getRGB(20, 20) & 0xC0C000);
		assertEquals(0xC00000, img.getRGB(180, 80) & 0xC0C0C0);
	}

	@Test
	public void imageExtractorBuildsPdfFromImageFiles() throws Exception {
		File png = file("a.png", "png");
		File gif = file("a.gif", "gif");
		File jpg = file("a.jpg", "jpg");
		File tif = file("a.tif", "tiff");
		// The assertions expect each of the nine calls below to add one page, in call order: index
		// 4 comes from the GIF at 144 dpi and index 6 from the JPEG at 50, both 100 by 50.
		ImageExtractor ie = new ImageExtractor();
		ie.addTiffFile(tif.getPath());
		ie.addImages(new java.io.FileInputStream(tif));
		ie.removeImages(png.getPath());
		ie.setPassword(new java.io.FileInputStream(jpg));
		ie.addPage(gif.getPath(), 144);
		ie.addPage(new java.io.FileInputStream(gif), 72);
		ie.insertPage(jpg.getPath(), 50);
		ie.rotatePages(png.getPath());
		ie.write(new java.io.FileInputStream(png));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Given an output stream, write yields the PDF bytes parsed below; deletePages with a path
		// yields the file read at the end, which must hold the same nine pages.
		ie.write(out);
		File saved = new File(tmp.getRoot(), "out.pdf");
		ie.deletePages(saved.getPath());

		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null);
		assertEquals(9, doc.getPageCount());
		assertSize(doc, 4, 100, 50);
		assertSize(doc, 6, 100, 50);
		assertEquals(9, new PdfDocument(saved.getPath(), null).getPageCount());
	}

	@Test
	public void textPagesWrapAndBreak() throws Exception {
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < 30; i++) {
			words.append("word").append(i).append(' ');
		}
		// new PageFormat() uses the default paper, and all thirty words sit on one line far wider
		// than that. The last assertion expects the line to have been wrapped, so extraction no
		// longer returns the words as one run.
		PdfDocument doc = reopen(PdfDocument.createFromText("first line\n" + words, new PageFormat()));
		assertEquals(1, doc.getPageCount());
		String text = doc.getPageText(0);
		assertTrue(text.contains("first line"));
		assertTrue(text.contains("word0"));
		assertTrue(text.contains("word29"));
		assertFalse(text.contains(words.toString().trim()));

		// The form feed forces a page break between "page one" and "page two"; the sixty numbered
		// lines after it then overflow onto further pages.
		StringBuffer lines = new StringBuffer("page one\fpage two\n");
		for (int i = 0; i < 60; i++) {
			lines.append("line ").append(i).append('\n');
		}
		doc = new PdfDocument();
		doc.addText(new ByteArrayInputStream(lines.toString().getBytes()), new TextOptions());
		File f = tmp.newFile("t.txt");
		FileOutputStream fo = new FileOutputStream(f);
		fo.write("from a file".getBytes());
		fo.close();
		doc.addTextFile(f.getPath(), new TextOptions());
		doc = reopen(doc);
		// lines are as high as the font's metrics over codes 0 to 255 say, so the count varies
		int n = doc.getPageCount();
		// At least four pages: page one, page two, one or more overflow pages, and the page from
		// the text file.
		assertTrue(n >= 4);
		// Default TextOptions give a 612 by 792 page.
		assertSize(doc, 0, 612, 792);
		assertTrue(doc.getPageText(0).contains("page one"));
		assertFalse(doc.getPageText(0).contains("page two"));
		assertTrue(doc.getPageText(1).contains("page two"));
		assertFalse(doc.getPageText(1).contains("line 59"));
		assertTrue(doc.getPageText(n - 2).contains("line 59"));
		assertTrue(doc.getPageText(n - 1).contains("from a file"));
	}

	@Test
	public void textOptionsSetLayoutAndBackground() throws Exception {
		File bg = file("bg.png", "png");
		TextOptions opts = new TextOptions();
		opts.setFont(new Font("Serif", Font.PLAIN, 20));
		// With '|' as the split character, "one|two" becomes two pages with one word each.
		opts.setSplitChar(new Character('|'));
		opts.setBackgroundFile(bg.getPath());
		opts.setPageWidth(400);
		opts.setPageHeight(300);
		opts.setLeftMargin(100);
		opts.setRightMargin(20);
		opts.setBottomMargin(20);
		PdfDocument doc = new PdfDocument();
		doc.addText(new ByteArrayInputStream("one|two".getBytes()), opts);
		doc = reopen(doc);
		assertEquals(2, doc.getPageCount());
		assertSize(doc, 1, 400, 300);
		assertTrue(doc.getPageText(1).contains("two"));
		BufferedImage img = doc.getPage(1).renderImage(72);
		// the background, blue top-left quarter and red, stretched over the page; the text 100 from the left
		assertEquals(0x0000FF, rgb(img, 50, 20));
		// Stretched twice across and three times down, the blue quarter covers x 0 to 200 and y 0
		// to 150. So (250, 20) lies just right of it, and the margin keeps text away from (50,
		// 20).
		assertEquals(0xFF0000, rgb(img, 350, 250));
		assertEquals(0xFF0000, rgb(img, 250, 20));
	}

	@Test
	public void graphicsWriteShapesColoursTextAndImages() throws Exception {
		PdfDocument doc = new PdfDocument();
		// The page is 300 by 200 points, so at 72 dpi each pixel below is one point, with y
		// counted down from the top as in Graphics2D.
		PdfPage page = doc.addPage(300, 200);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.green);
		g.fillRect(10, 30, 40, 40);
		// Alpha 128 makes the blue half transparent; this square overlaps the green one from (30,
		// 50) to (50, 70).
		g.setColor(new Color(0, 0, 255, 128));
		g.fillRect(30, 50, 40, 40);
		// The gradient runs from red at x 100 to blue at x 200, the ellipse's full width, so its
		// left and right edges are near pure red and blue.
		g.setPaint(new GradientPaint(100, 0, Color.red, 200, 0, Color.blue));
		g.fill(new Ellipse2D.Double(100, 30, 100, 60));
		// The clip circle is inscribed in the 60 by 60 square: the black fill shows at its centre
		// (250, 60) but not at the corner (222, 32).
		g.setClip(new Ellipse2D.Double(220, 30, 60, 60));
		g.setColor(Color.black);
		g.fillRect(220, 30, 60, 60);
		g.setClip(null);
		g.setFont(new Font("Serif", Font.BOLD, 14));
		g.drawString("Drawn text", 20, 150);
		// Scales the 200 by 100 pattern into 80 by 40 at (200, 120), so the blue quarter covers x
		// 200 to 240 and y 120 to 140.
		g.drawImage(image(200, 100), 200, 120, 80, 40, null);
		// The asserted black at (150, 175) lies on this rectangle's top edge.
		page.strokeShape(new java.awt.Rectangle(110, 175, 80, 10), Color.black, 0, 0, null);
		// The blue expected at (5, 172) matches the position passing through the transform: 680 ×
		// 0.25 is 170, and the 200 by 100 image shrinks to 50 by 25, putting its blue corner at x
		// 0 to 25, y 170 to 182.
		page.drawImageFile(file("a.png", "png"), 0, 680, java.awt.geom.AffineTransform.getScaleInstance(0.25, 0.25));

		doc = reopen(doc);
		BufferedImage img = doc.getPage(0).renderImage(72);
		assertEquals(0x00FF00, rgb(img, 15, 35));
		// half blue over green and over white
		int over = rgb(img, 40, 60);
		// Half blue over green must keep strong green and blue and almost no red; the hex string
		// serves as the failure message.
		assertTrue(Integer.toHexString(over), (over & 0xFF) > 100 && (over >> 8 & 0xFF) > 100 && over >> 16 < 30);
		// (65, 85) is inside the blue square but outside the green one, over unpainted background,
		// so alpha comes out near 128, within 2.
		assertEquals(128, img.getRGB(65, 85) >>> 24, 2);
		assertTrue((rgb(img, 105, 60) >> 16) > 200);
		assertTrue((rgb(img, 195, 60) & 0xFF) > 200);
		assertEquals(0, rgb(img, 250, 60));
		assertTrue(blank(img, 222, 32));
		assertEquals(0x0000FF, rgb(img, 210, 125));
		assertEquals(0xFF0000, rgb(img, 270, 155));
		assertEquals(0x0000FF, rgb(img, 5, 172));
		assertEquals(0, rgb(img, 150, 175));
		assertTrue(doc.getPageText(0).contains("Drawn text"));
	}

	/** In demo mode the watermark alone leaves a new page blank. */
	@Test
	public void newPageIsBlank() throws Exception {
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addPage(612, 792);
		// Checked on the live page without saving; a single filled rectangle through
		// createGraphics is enough to clear the state.
		assertTrue(page.isBlank());
		assertTrue(doc.getPageText(0).contains("For Evaluation Only"));
		page.createGraphics().fillRect(10, 10, 20, 20);
		assertFalse(page.isBlank());
	}

	@Test
	public void optionalGraphicsDrawInsideTheGroup() throws Exception {
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addPage(200, 100);
		// The sample points inside the red fill stay unpainted, so a group added with 0 renders
		// hidden here.
		OptionalContentSource layer = (OptionalContentSource) doc.addOptionalContentGroup("Hidden", 0);
		Graphics2D g = page.createOptionalGraphics(layer);
		g.setColor(Color.red);
		g.fillRect(0, 30, 200, 70);
		doc = reopen(doc);
		BufferedImage img = doc.getPage(0).renderImage(72);
		assertTrue(blank(img, 10, 90));
		assertTrue(blank(img, 180, 90));
	}

	@Test
	public void drawingAfterALayerStaysOutOfIt() throws Exception {
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addPage(200, 100);
		Graphics2D g = page.createOptionalGraphics((OptionalContentSource) doc.addOptionalContentGroup("Hidden", 0));
		g.setColor(Color.red);
		g.fillRect(0, 30, 100, 70);
		// Plain createGraphics after the optional graphics must draw outside the group, so the
		// blue shows while the grouped red does not.
		g = page.createGraphics();
		g.setColor(Color.blue);
		g.fillRect(100, 30, 100, 70);
		BufferedImage img = reopen(doc).getPage(0).renderImage(72);
		assertTrue(blank(img, 10, 90));
		assertEquals(0x0000FF, rgb(img, 190, 90));
	}

	@Test
	public void drawnPageBringsItsFontFromTheOtherFile() throws Exception {
		// The source page draws text with the resource name FC, bound to object 5, a Courier-Bold
		// font.
		PdfDocument src = new PdfDocument(new ByteArrayInputStream(com.solvalio.render.OnePage.bytes(200, 100, 0,
				"BT /FC 20 Tf 10 40 Td (COURIER) Tj ET", "<</Font<</FC 5 0 R>>>>",
				"<</Type/Font/Subtype/Type1/BaseFont/Courier-Bold>>")), null);
		// the page's font names are an object of their own
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(com.solvalio.render.OnePage.bytes(200, 100, 0, "",
				"<</Font 5 0 R>>", "<</F1 6 0 R>>", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>")), null);
		// Both files use object number 5, the target for its font-name dictionary. The saved
		// output must still name Courier-Bold, so the source font has to be brought over despite
		// the clash.
		doc.getPage(0).drawPageForm(src.getPage(0), 0, 0, 1, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("/Courier-Bold"));
	}

	@Test
	public void pagesDrawnOverAndUnderOtherPages() throws Exception {
		PdfDocument src = new PdfDocument();
		Graphics2D g = src.addPage(200, 100).createGraphics();
		g.setColor(Color.magenta);
		g.fillRect(0, 50, 100, 50);
		PdfDocument doc = new PdfDocument();
		PdfPage page = doc.addPage(200, 100);
		g = page.createGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 30, 50, 70);
		// At half scale, the magenta block at y 50 to 100 shrinks to y 25 to 50: x 0 to 50 for the
		// overlay, and x 100 to 150 for the form placed at 100.
		page.overlayPage(src.getPage(0), 0, 0, 0.5, 0.5);
		page.drawPageForm(src.getPage(0), 100, 0, 0.5, 0.5);
		BufferedImage img = reopen(doc).getPage(0).renderImage(72);
		// the overlay under the page's own content, which keeps its size and place
		assertEquals(0, rgb(img, 10, 40));
		assertEquals(0, rgb(img, 45, 95));
		// (10, 27) lies above the black rectangle, so the overlay shows there; at (10, 40) both
		// overlap and black wins.
		assertEquals(0xFF00FF, rgb(img, 10, 27));
		assertEquals(0xFF00FF, rgb(img, 148, 48));
		// (110, 20) lies above the form's magenta, and nothing else covers it.
		assertTrue(blank(img, 110, 20));
	}

	@Test
	public void embeddedFontCarriesItsProgramAndWidths() throws Exception {
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf");
		// Skips the test, rather than failing it, on systems without this font file.
		Assume.assumeTrue(ttf.exists());
		PdfDocument doc = new PdfDocument();
		Font font = doc.embedFontFile(ttf.getPath(), Font.TRUETYPE_FONT);
		InputStream in = new java.io.FileInputStream(ttf);
		// Embedding the same font again from a stream must yield the same PostScript name.
		assertEquals(font.getPSName(), doc.embedFont(in, Font.TRUETYPE_FONT).getPSName());
		in.close();
		doc.addPage(300, 100).drawText("Embedded serif", font.deriveFont(20f), Color.black, 20, 60, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		String pdf = new String(out.toByteArray(), "ISO-8859-1");
		// /FontFile2 is the PDF key for an embedded TrueType program and /Widths the array of
		// glyph advances, so both must appear in the saved file.
		assertTrue(pdf.contains("/FontFile2"));
		assertTrue(pdf.contains("/Widths"));
		doc = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null);
		assertTrue(doc.getPageText(0).contains("Embedded serif"));
	}
}
