/*
 * Renders one 200 by 100 page with a red and a blue square through each drawing method and checks
 * size and colour at points worked out from the squares' page coordinates. Rotation, crop box,
 * dpi, region, scaling and the target Graphics2D each move the squares in a known way.
 */
package com.solvalio.render;

import static org.junit.Assert.*;

import com.solvalio.document.PdfPage;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PageRenderTest {
	/** A red square at x 10 to 60, y 10 to 40 and a blue one at x 150 to 190, y 60 to 90. */
	static final String SQUARES = "1 0 0 rg 10 10 50 30 re f 0 0 1 rg 150 60 40 30 re f";

	static int rgb(BufferedImage img, int x, int y) {
		return img.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void renderImageScalesByDpiAndHonoursRotationAndCropBox() throws Exception {
		BufferedImage img = OnePage.open(200, 100, 0, SQUARES, "<<>>").getPage(0).renderImage(144);
		assertEquals(400, img.getWidth());
		assertEquals(200, img.getHeight());
		// y up on the page, down in the image
		assertEquals(0xFF0000, rgb(img, 30, 150));
		// Blue x 150 to 190, y 60 to 90 becomes columns 300 to 380 and rows 20 to 80.
		assertEquals(0x0000FF, rgb(img, 340, 50));

		// a quarter turn clockwise: page x runs down the image, page y across it
		img = OnePage.open(200, 100, 90, SQUARES, "<<>>").getPage(0).renderImage(72);
		assertEquals(100, img.getWidth());
		assertEquals(200, img.getHeight());
		assertEquals(0xFF0000, rgb(img, 20, 30));
		assertEquals(0x0000FF, rgb(img, 80, 170));

		// only the crop box shows, its corner at the image origin
		img = OnePage.open(200, 100, 0, SQUARES, "<<>>/CropBox[20 0 170 100]").getPage(0).renderImage(72);
		assertEquals(150, img.getWidth());
		// The image starts at page x 20, so red covers columns 0 to 40 and rows 60 to 90.
		assertEquals(0xFF0000, rgb(img, 5, 80));
		assertEquals(0x0000FF, rgb(img, 145, 20));
	}

	@Test
	public void regionsThumbnailsAndPaintingDrawTheSameContent() throws Exception {
		PdfPage page = OnePage.open(200, 100, 0, SQUARES, "<<>>").getPage(0);
		BufferedImage region = page.renderRegion(new Rectangle2D.Double(0, 50, 100, 50), 72);
		assertEquals(100, region.getWidth());
		assertEquals(50, region.getHeight());
		// The rectangle is in image space at 72 dpi, y down: its rows 50 to 100 hold the square's
		// rows 60 to 90, so region row 25 is image row 75.
		assertEquals(0xFF0000, rgb(region, 30, 25));

		// toImage fills white and scales the page into the size asked for
		BufferedImage thumb = page.toImage(100, 50, false);
		assertEquals(0xFF0000, rgb(thumb, 15, 40));
		assertEquals(0x0000FF, rgb(thumb, 85, 10));
		assertEquals(0xFFFFFF, rgb(thumb, 10, 20));

		BufferedImage painted = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = painted.createGraphics();
		page.paintPage(g, true);
		// The image starts black, so white at 20,40 shows that paintPage with true fills the
		// background.
		assertEquals(0xFF0000, rgb(painted, 30, 75));
		assertEquals(0xFFFFFF, rgb(painted, 20, 40));
		BufferedImage drawn = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		page.drawPage(drawn.createGraphics());
		assertEquals(0x0000FF, rgb(drawn, 170, 25));
	}
}
