/*
 * Renders one-page documents through OnePage.render or PdfDocument and reads single pixels to
 * check how constant alpha, blend modes, luminosity soft masks and optional content change
 * painting over a backdrop. The rgb helper turns a page position with y up into an image row of
 * the 100-pixel-high render. The assertNear helper allows one unit of rounding per colour channel.
 */
package com.solvalio.render;

import static org.junit.Assert.*;

import com.solvalio.document.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TransparencyTest {
	/** The colour at page x, y (y up) of a 72 dpi render. */
	static int rgb(BufferedImage img, int x, int y) {
		// At 72 dpi the page is 100 pixels high, so page y 0 is image row 99; y 70 reads row 29.
		// The mask drops the alpha byte.
		return img.getRGB(x, 99 - y) & 0xFFFFFF;
	}

	/** Within 1 in each channel. */
	static void assertNear(int expected, int actual) {
		// Shifts 0, 8 and 16 cover blue, green and red; alpha is never compared.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(Integer.toHexString(actual), expected >>> shift & 0xFF, actual >>> shift & 0xFF, 1);
	}

	@Test
	public void constantAlphaAndBlendModesMixWithTheBackdrop() throws Exception {
		BufferedImage img = OnePage.render("1 1 0 rg 0 0 200 100 re f q /Half gs 0 0 1 rg 5 55 25 35 re f Q"
				+ " q /Mul gs 0 1 1 rg 160 5 35 15 re f Q q /Hue gs 0 0 1 rg 160 25 35 15 re f Q",
				"<</ExtGState<</Half<</ca 0.5>>/Mul<</BM/Multiply>>/Hue<</BM/Hue>>>>>>");
		// Blue at alpha 0.5 over yellow: red and green are 0.5 × 255 + 0.5 × 0 = 127.5, and blue
		// the same, so 0x808080 within one.
		assertNear(0x808080, rgb(img, 15, 70));
		// Multiply takes the product of each channel: cyan 00FFFF times yellow FFFF00 gives
		// 00FF00.
		assertEquals(0x00FF00, rgb(img, 175, 12));
		// a mode that is not drawn composites as Normal
		assertEquals(0x0000FF, rgb(img, 175, 32));
	}

	@Test
	public void luminositySoftMaskScalesLaterPaintingUntilRestored() throws Exception {
		String group = "0.5 g 0 50 40 50 re f";
		// The form passed after the resources is the group that the soft mask references as 5 0 R.
		BufferedImage img = OnePage.render("1 g 0 0 200 100 re f q /SM gs 1 0 0 rg 0 0 200 100 re f Q"
				+ " 0 0 1 rg 160 5 35 15 re f", "<</ExtGState<</SM<</SMask<</S/Luminosity/G 5 0 R>>>>>>>>",
				"<</Subtype/Form/BBox[0 0 200 100]/Group<</S/Transparency/CS/DeviceGray>>/Length " + group.length()
						+ ">>stream\n" + group + "\nendstream");
		// the group's gray 0.5 lets half the red through; outside it the black backdrop hides it
		assertNear(0xFF8080, rgb(img, 15, 70));
		// This point lies outside the group's rectangle, where the mask hides the red, so the
		// white backdrop stays.
		assertEquals(0xFFFFFF, rgb(img, 175, 30));
		// This square is painted after Q, so the soft mask no longer applies.
		assertEquals(0x0000FF, rgb(img, 175, 12));
	}

	@Test
	public void contentInAnOptionalContentGroupThatIsOffIsHidden() throws Exception {
		String form = "0 1 0 rg 5 50 25 10 re f";
		// Objects 5 and 6 are the OCGs, 7 the catalog whose D dictionary lists 5 as OFF, and 8 the
		// form tagged /OC 5 0 R, so its green bar must also vanish.
		byte[] pdf = OnePage.bytes(200, 100, 0, "/OC /Off BDC 1 0 0 rg 5 70 25 20 re f EMC /Fm Do"
				+ " /OC /On BDC 0 0 1 rg 160 5 35 15 re f EMC", "<</Properties<</Off 5 0 R/On 6 0 R>>/XObject<</Fm 8 0 R>>>>",
				"<</Type/OCG/Name(Off)>>", "<</Type/OCG/Name(On)>>",
				"<</Type/Catalog/Pages 2 0 R/OCProperties<</OCGs[5 0 R 6 0 R]/D<</OFF[5 0 R]>>>>>>",
				"<</Subtype/Form/BBox[0 0 200 100]/OC 5 0 R/Length " + form.length() + ">>stream\n" + form + "\nendstream");
		// the catalog with OCProperties is object 7
		pdf = new String(pdf, "ISO-8859-1").replace("/Root 1 0 R", "/Root 7 0 R").getBytes("ISO-8859-1");
		// The rewritten bytes are opened directly, because OnePage.render would build its own
		// file.
		BufferedImage img = new PdfDocument(new ByteArrayInputStream(pdf), null).getPage(0).renderImage(72);
		// Alpha 0 means nothing was painted here, since no backdrop is filled in this content.
		assertEquals(0, img.getRGB(15, 99 - 80) >>> 24);
		assertEquals(0, img.getRGB(15, 99 - 55) >>> 24);
		// Content marked with the group that is on still paints.
		assertEquals(0x0000FF, rgb(img, 175, 12));
	}
}
