/*
 * Checks that an extractor, opened on a one-page PDF turned a quarter with a narrower crop box,
 * reports the media box unturned. Its rendered size swaps the crop box's sides, and full renders,
 * regions and thumbnails all show the red square where the turn puts it.
 */
package com.solvalio.images;

import static org.junit.Assert.*;

import com.solvalio.render.OnePage;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ImageExtractorTest {
	@Test
	public void rendersPagesAndReportsTheirGeometry() throws Exception {
		ImageExtractor ie = new ImageExtractor(new ByteArrayInputStream(OnePage.bytes(200, 100, 90,
				"1 0 0 rg 10 10 50 30 re f", "<<>>/CropBox[0 0 150 100]")), null);
		assertEquals(200, ie.getPageWidth(0), 0);
		assertEquals(100, ie.getPageHeight(0), 0);
		assertEquals(new Rectangle2D.Double(0, 0, 200, 100), ie.getPageBounds(0));
		assertEquals(new Rectangle2D.Double(0, 0, 150, 100), ie.getCropBox(0));
		// the crop box turned a quarter
		assertEquals(100, ie.getRenderedWidth(0), 1e-9);
		assertEquals(150, ie.getRenderedHeight(0), 1e-9);
		assertEquals(90, ie.getImageCount(0));

		// At 144 dpi each point is two pixels, so the rendered 100 by 150 becomes 200 by 300, and
		// page y 10 to 40 lands in columns 20 to 80.
		BufferedImage img = ie.getImage(0, 144);
		assertEquals(200, img.getWidth());
		assertEquals(300, img.getHeight());
		assertEquals(0xFF0000, img.getRGB(40, 60) & 0xFFFFFF);
		BufferedImage region = ie.getImageRegion(0, new Rectangle2D.Double(10, 10, 30, 50), 72);
		assertEquals(0xFF0000, region.getRGB(5, 5) & 0xFFFFFF);
		BufferedImage thumb = ie.getThumbnail(0, 50, 75);
		assertEquals(0xFF0000, thumb.getRGB(10, 15) & 0xFFFFFF);
	}
}
