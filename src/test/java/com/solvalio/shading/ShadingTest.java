/*
 * Renders one page painted with axial and radial shadings, a shading pattern, a Coons patch mesh
 * and tiling patterns, then samples ARGB pixels at chosen page points. The argb helper flips y for
 * the 100-pixel-high render. The assertNear helper allows 10 per channel, alpha included, because
 * gradients are sampled at pixel positions. Pixels that nothing paints keep alpha 0, which the
 * exact checks rely on.
 */
package com.solvalio.shading;

import static org.junit.Assert.*;

import com.solvalio.render.OnePage;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class ShadingTest {
	/** Red at 0 to blue at 1. */
	static final String RED_BLUE = "/ColorSpace/DeviceRGB/Function<</FunctionType 2/Domain[0 1]/C0[1 0 0]/C1[0 0 1]/N 1>>";

	/** The pixel at page x, y (y up) of a 72 dpi render. */
	static int argb(BufferedImage img, int x, int y) {
		return img.getRGB(x, 99 - y);
	}

	static void assertNear(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8)
			assertEquals(Integer.toHexString(actual), expected >>> shift & 0xFF, actual >>> shift & 0xFF, 10);
	}

	@Test
	public void axialAndRadialShadingsFillTheClipAndExtendOnlyWhereAsked() throws Exception {
		// The left clip takes shading A and the right clip takes R; each is wrapped in q/Q so the
		// clips do not combine.
		BufferedImage img = OnePage.render("q 0 0 100 100 re W n /A sh Q q 100 0 100 100 re W n /R sh Q",
				"<</Shading<</A 5 0 R/R 6 0 R>>>>", "<</ShadingType 2/Coords[10 0 30 0]/Extend[true false]" + RED_BLUE
						+ ">>", "<</ShadingType 3/Coords[175 50 5 175 50 25]/Extend[false true]" + RED_BLUE + ">>");
		// x 4 lies before the axis start at 10, and the first Extend flag is true, so the start
		// colour continues.
		assertNear(0xFFFF0000, argb(img, 4, 70));
		// x 20 is halfway along the axis from 10 to 30, so t is 0.5.
		assertNear(0xFF800080, argb(img, 20, 70));
		// x 32 lies past the axis end at 30, which is not extended.
		assertEquals(0, argb(img, 32, 70) >>> 24);
		// the circle of radius 15 lies halfway; inside the first circle nothing, past the last blue
		assertNear(0xFF800080, argb(img, 160, 50));
		assertEquals(0, argb(img, 175, 50) >>> 24);
		// The distance √(20² + 30²) ≈ 36 exceeds 25, and the end is extended, so the colour is
		// blue.
		assertNear(0xFF0000FF, argb(img, 195, 20));
	}

	@Test
	public void shadingPatternPaintsThroughItsMatrixWithItsBackground() throws Exception {
		String shading = "<</ShadingType 2/Coords[0 0 20 0]/Background[0 1 0]" + RED_BLUE + ">>";
		// The pattern Matrix moves the shading 160 to the right, so in the filled rectangle the
		// axis runs from page x 160 to 180.
		BufferedImage img = OnePage.render("/Pattern cs /P scn 150 0 50 50 re f q 0 50 30 50 re W n /S sh Q",
				"<</Pattern<</P 5 0 R>>/Shading<</S 6 0 R>>>>", "<</PatternType 2/Shading 6 0 R/Matrix[1 0 0 1 160 0]>>",
				shading);
		// x 155 lies before the moved axis and nothing is extended, so the Background green fills.
		assertNear(0xFF00FF00, argb(img, 155, 20));
		// x 170 is the middle of 160..180.
		assertNear(0xFF800080, argb(img, 170, 20));
		assertNear(0xFF00FF00, argb(img, 190, 20));
		// sh paints no Background
		assertNear(0xFF800080, argb(img, 10, 70));
		// With the axis from 0 to 20 unmoved, x 25 lies past its end.
		assertEquals(0, argb(img, 25, 70) >>> 24);
	}

	@Test
	public void coonsPatchBlendsItsCornerColours() throws Exception {
		// flag, the 12 boundary points of the square 10..90, then red, green, blue and white
		int[] data = { 0, 10, 10, 10, 37, 10, 63, 10, 90, 37, 90, 63, 90, 90, 90, 90, 63, 90, 37, 90, 10, 63, 10, 37,
				10, 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255 };
		// Each value becomes one char; the 37 entries (one flag, 24 coordinates, 12 colour bytes)
		// match the stream Length.
		StringBuffer mesh = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			mesh.append((char) data[i]);
		// a clip beside the patch takes nothing, and the page goes on
		BufferedImage img = OnePage.render("q 0 0 200 100 re W n /M sh Q q 120 0 80 100 re W n /M sh Q 0 0 1 rg 150 40 20 20 re f",
				"<</Shading<</M 5 0 R>>>>",
				"<</ShadingType 6/ColorSpace/DeviceRGB/BitsPerCoordinate 8/BitsPerComponent 8/BitsPerFlag 8"
						+ "/Decode[0 255 0 255 0 1 0 1 0 1]/Length 37>>stream\n" + mesh + "\nendstream");
		// Decode keeps coordinates at 0..255 and maps colour bytes to 0..1; next to the corner at
		// (10, 10) the colour is nearly red.
		assertNear(0xFFF00808, argb(img, 11, 11));
		assertNear(0xFF08F008, argb(img, 11, 88));
		// The centre weighs all four corners equally: red (1 + 0 + 0 + 1) / 4 = 0.5, and green and
		// blue the same.
		assertNear(0xFF808080, argb(img, 50, 50));
		// x 95 lies outside the patch, which spans 10..90.
		assertEquals(0, argb(img, 95, 50) >>> 24);
		assertNear(0xFF0000FF, argb(img, 160, 50));
	}

	@Test
	public void tilingPatternsRepeatTheCellAndUncolouredOnesTakeTheGivenColour() throws Exception {
		String cell = "0 0 5 5 re f";
		// C is coloured with red in its cell; U is uncoloured and takes green through CS0, a
		// Pattern space over DeviceRGB.
		BufferedImage img = OnePage.render("/Pattern cs /C scn 0 0 100 100 re f /CS0 cs 0 1 0 /U scn 150 0 50 100 re f",
				"<</Pattern<</C 5 0 R/U 6 0 R>>/ColorSpace<</CS0[/Pattern/DeviceRGB]>>>>",
				"<</PatternType 1/PaintType 1/TilingType 1/BBox[0 0 10 10]/XStep 10/YStep 10/Matrix[2 0 0 2 0 0]/Resources<<>>"
						+ "/Length 17>>stream\n1 0 0 rg " + cell + "\nendstream",
				"<</PatternType 1/PaintType 2/TilingType 1/BBox[0 0 10 10]/XStep 10/YStep 10/Resources<<>>/Length 12>>stream\n"
						+ cell + "\nendstream");
		// the cell doubled: red squares of 10 every 20
		assertNear(0xFFFF0000, argb(img, 5, 65));
		// The Matrix doubles the cell: squares cover 0..10, 20..30, and so on, so x 15 falls in a
		// gap.
		assertEquals(0, argb(img, 15, 65) >>> 24);
		assertNear(0xFFFF0000, argb(img, 25, 85));
		// U has no Matrix: 162 mod 10 = 2 and 12 mod 10 = 2, both inside the 5-point square.
		assertNear(0xFF00FF00, argb(img, 162, 12));
		// 167 mod 10 = 7 lies past the square's edge at 5.
		assertEquals(0, argb(img, 167, 12) >>> 24);
	}
}
