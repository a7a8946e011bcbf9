/*
 * Checks how the renderer decodes image samples: bit depths, colour spaces, Decode arrays, masks
 * and the DCT, JBIG2, JPX and CCITT filters. Each test builds image streams with image(), draws
 * them through render(), which paints a white page and names the i-th extra object /I(i+5), and
 * then samples pixels inside the boxes that the cm matrices map the unit square onto. Exact
 * codings are checked with assertRgb and lossy ones with assertNear. An object that refers to "n 0
 * R" therefore means the (n-4)th extra argument.
 */
package com.solvalio.i.jpeg;

import static org.junit.Assert.*;

import com.solvalio.render.OnePage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/**
 * Image XObjects and inline images drawn on a 200 by 100 page at 72 dpi. Images lie in the upper
 * left, clear of the demo watermark; row y of the result is 100 - y on the page.
 */
public class ImageRenderTest {
	/** A 24 by 16 frame with a diagonal and a block, coded as CCITT Group 4 (MMR) by tiffcp. */
	static final String G4 = "26a05e55955f6555d95af6569d941f6511d948eca3f65539f6ca9fd95ff6577d959f655e2230010010";

	/**
	 * Two hex digits make one byte, and integer division drops an odd trailing digit.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * ISO-8859-1 turns each byte into one char, so binary samples fit in the stream text with one
	 * char per byte.
	 */
	static String latin1(byte[] data) throws Exception {
		return new String(data, "ISO-8859-1");
	}

	/** An image XObject (or with dict "" and no Subtype, any stream). */
	static String image(String dict, byte[] data) throws Exception {
		// Length is the byte count of data, which matches the char count because latin1 maps one
		// byte to one char.
		return "<</Type/XObject/Subtype/Image" + dict + "/Length " + data.length + ">>stream\n" + latin1(data)
				+ "\nendstream";
	}

	/** The page, on white, with the extra objects as XObjects /I5, /I6... */
	static BufferedImage render(String content, String... objects) throws Exception {
		// The white fill runs inside q and Q, so its gray colour does not carry over to the image
		// masks drawn later.
		content = "q 1 g 0 0 200 100 re f Q " + content;
		StringBuffer res = new StringBuffer("<</XObject<<");
		for (int i = 0; i < objects.length; i++)
			res.append("/I").append(i + 5).append(' ').append(i + 5).append(" 0 R");
		return OnePage.render(content, res.append(">>>>").toString(), objects);
	}

	static void assertRgb(int expected, BufferedImage img, int x, int y) {
		// Alpha is masked off, and comparing hex strings puts both colours in the failure message.
		assertEquals("pixel " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(img.getRGB(x, y) & 0xFFFFFF));
	}

	/** Each channel within 24 of the expected one, for lossy codings. */
	static void assertNear(int expected, BufferedImage img, int x, int y) {
		int rgb = img.getRGB(x, y);
		// s takes 0, 8 and 16, checking blue, green and red in turn.
		for (int s = 0; s < 24; s += 8)
			assertTrue("pixel " + x + "," + y + ": " + Integer.toHexString(rgb),
					Math.abs((rgb >> s & 0xFF) - (expected >> s & 0xFF)) < 24);
	}

	@Test
	public void imagesOfEachDepthAndColorSpaceDraw() throws Exception {
		// "40 0 0 10 0 80 cm" maps the image onto x 0 to 40 and y 80 to 90, which is rows 10 to
		// 20, so x 5, 15, 25 and 35 hit the four 10-wide samples.
		String content = "q 40 0 0 10 0 80 cm /I5 Do Q q 20 0 0 10 50 80 cm /I6 Do Q q 20 0 0 10 0 60 cm /I7 Do Q"
				+ " q 20 0 0 10 50 60 cm /I8 Do Q q 20 0 0 10 80 60 cm"
				+ " BI /W 2 /H 1 /CS /CMYK /BPC 1 ID \u0086 EI Q";
		// I5's byte 0x1B holds the 2-bit samples 0, 1, 2 and 3, scaled to 00, 55, AA and FF; I6's
		// 16-bit samples are red then blue; I7's byte 0x01 gives the indexes 0 and 1, green and
		// yellow; I8's ICCBased space, with three components, draws 0000ff and ffffff as blue and
		// white.
		BufferedImage img = render(content,
				image("/Width 4/Height 1/ColorSpace/DeviceGray/BitsPerComponent 2", new byte[] { 0x1B }),
				image("/Width 2/Height 1/ColorSpace/DeviceRGB/BitsPerComponent 16", hex("ffff00000000" + "00000000ffff")),
				image("/Width 2/Height 1/ColorSpace[/Indexed/DeviceRGB 1<00FF00FFFF00>]/BitsPerComponent 4",
						new byte[] { 0x01 }),
				image("/Width 2/Height 1/ColorSpace[/ICCBased 9 0 R]/BitsPerComponent 8", hex("0000ffffffff")),
				"<</N 3/Length 1>>stream\nx\nendstream");
		assertRgb(0x000000, img, 5, 15);
		assertRgb(0x555555, img, 15, 15);
		assertRgb(0xAAAAAA, img, 25, 15);
		assertRgb(0xFFFFFF, img, 35, 15);
		assertRgb(0xFF0000, img, 55, 15);
		assertRgb(0x0000FF, img, 65, 15);
		assertRgb(0x00FF00, img, 5, 35);
		assertRgb(0xFFFF00, img, 15, 35);
		assertRgb(0x0000FF, img, 55, 35);
		assertRgb(0xFFFFFF, img, 65, 35);
		// inline CMYK, one bit a component: 1000 is cyan, 0110 red
		assertRgb(0x00FFFF, img, 85, 35);
		assertRgb(0xFF0000, img, 95, 35);
	}

	@Test
	public void samplesUnpackByRowAndMapThroughDecode() throws Exception {
		// 3 gray 4-bit samples a row, each row padded to 2 bytes, inverted by Decode [1 0]
		BufferedImage img = render("q 30 0 0 20 0 70 cm /I5 Do Q q 20 0 0 10 50 80 cm /I6 Do Q"
				+ " q 10 0 0 10 80 80 cm /I7 Do Q",
				image("/Width 3/Height 2/ColorSpace/DeviceGray/BitsPerComponent 4/Decode[1 0]", hex("0f50" + "a0f0")),
				image("/Width 2/Height 1/ColorSpace[/Indexed/DeviceRGB 3<FF000000FF000000FFFFFFFF>]/BitsPerComponent 2"
						+ "/Decode[3 0]", new byte[] { 0x40 }),
				image("/Width 1/Height 1/ColorSpace/DeviceRGB/BitsPerComponent 2/Decode[0 1 1 0 0 0.4]",
						new byte[] { (byte) 0xCC }));
		// Row 0f50 gives the samples 0, F and 5 plus a pad nibble, and Decode [1 0] inverts them
		// to white, black and AA; row a0f0 gives A, 0 and F, so 55, white and black.
		assertRgb(0xFFFFFF, img, 5, 15);
		assertRgb(0x000000, img, 15, 15);
		assertRgb(0xAAAAAA, img, 25, 15);
		assertRgb(0x555555, img, 5, 25);
		assertRgb(0xFFFFFF, img, 15, 25);
		assertRgb(0x000000, img, 25, 25);
		// index 1 and 0 become 2 and 3
		assertRgb(0x0000FF, img, 55, 15);
		assertRgb(0xFFFFFF, img, 65, 15);
		// samples 3 0 3: red 1, green 1 - 0, blue 0.4
		assertRgb(0xFFFF66, img, 85, 15);
	}

	@Test
	public void imageMasksFillWithTheFillColor() throws Exception {
		// A mask sample of 0 paints the current fill colour set by rg; 0x40 starts with the bits 0
		// and 1, so red lands on the left, and Decode [1 0] moves the blue to the right.
		BufferedImage img = render("q 1 0 0 rg 20 0 0 10 0 80 cm /I5 Do Q q 0 0 1 rg 20 0 0 10 50 80 cm /I6 Do Q",
				image("/Width 2/Height 1/ImageMask true/BitsPerComponent 1", new byte[] { 0x40 }),
				image("/Width 2/Height 1/ImageMask true/BitsPerComponent 1/Decode[1 0]", new byte[] { 0x40 }));
		assertRgb(0xFF0000, img, 5, 15);
		assertRgb(0xFFFFFF, img, 15, 15);
		assertRgb(0xFFFFFF, img, 55, 15);
		assertRgb(0x0000FF, img, 65, 15);
	}

	@Test
	public void maskStreamsAndSoftMasksHideParts() throws Exception {
		// a 1x1 red image under a 2x1 stencil that paints its left half; a blue one under a 2x1 SMask
		BufferedImage img = render("q 20 0 0 10 0 80 cm /I5 Do Q q 20 0 0 10 50 80 cm /I7 Do Q",
				image("/Width 1/Height 1/ColorSpace/DeviceRGB/BitsPerComponent 8/Mask 6 0 R", hex("ff0000")),
				image("/Width 2/Height 1/ImageMask true/BitsPerComponent 1", new byte[] { 0x40 }),
				image("/Width 1/Height 1/ColorSpace/DeviceRGB/BitsPerComponent 8/SMask 8 0 R", hex("0000ff")),
				image("/Width 2/Height 1/ColorSpace/DeviceGray/BitsPerComponent 8", hex("00ff")));
		// Only objects 5 and 7 are drawn; object 6 is the stencil named by /Mask and object 8 is
		// the soft mask, whose alpha of 0 then 255 shows just the right half of the blue image.
		assertRgb(0xFF0000, img, 5, 15);
		assertRgb(0xFFFFFF, img, 15, 15);
		assertRgb(0xFFFFFF, img, 55, 15);
		assertRgb(0x0000FF, img, 65, 15);
	}

	@Test
	public void colorKeyMasksHideTheSamplesInTheirRanges() throws Exception {
		// The ranges [200 255 0 9 0 9] hide f00000, because 240, 0 and 0 all fall inside, but not
		// 0000ff; Mask [1 1] hides index 1, so of 0x01's indexes 0 and 1 only the red one shows.
		BufferedImage img = render("q 20 0 0 10 0 80 cm /I5 Do Q q 20 0 0 10 50 80 cm /I6 Do Q",
				image("/Width 2/Height 1/ColorSpace/DeviceRGB/BitsPerComponent 8/Mask[200 255 0 9 0 9]",
						hex("f00000" + "0000ff")),
				image("/Width 2/Height 1/ColorSpace[/Indexed/DeviceRGB 1<FF000000FF00>]/BitsPerComponent 4/Mask[1 1]",
						new byte[] { 0x01 }));
		assertRgb(0xFFFFFF, img, 5, 15);
		assertRgb(0x0000FF, img, 15, 15);
		assertRgb(0xFF0000, img, 55, 15);
		assertRgb(0xFFFFFF, img, 65, 15);
	}

	/** A JPEG of the raster's samples as they are (no colour transform), with an Adobe marker of the transform when >= 0. */
	static byte[] jpeg(Raster raster, int adobeTransform) throws Exception {
		// The first JPEG writer that ImageIO finds writes the bare raster, with no metadata.
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(raster, null, null), null);
		ios.close();
		byte[] data = out.toByteArray();
		if (adobeTransform < 0)
			return data;
		ByteArrayOutputStream marked = new ByteArrayOutputStream();
		// The 16-byte segment goes right after the first two bytes of the JPEG: 15 bytes come from
		// the hex string and the last byte is the transform.
		marked.write(data, 0, 2);
		marked.write(hex("ffee000e41646f626500640000000000"), 0, 15);
		marked.write(adobeTransform);
		marked.write(data, 2, data.length - 2);
		return marked.toByteArray();
	}

	/** A 16 by 8 raster of two halves. */
	static Raster halves(int[] left, int[] right) {
		// One band per entry in left: one value gives gray samples and four give four-channel
		// samples.
		WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 16, 8, left.length, null);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 16; x++)
				r.setPixel(x, y, x < 8 ? left : right);
		return r;
	}

	@Test
	public void dctImagesDecodeInGrayRgbCmykAndYcck() throws Exception {
		// A new TYPE_INT_RGB image starts black, so only the right half becomes blue before
		// ImageIO writes an ordinary JPEG.
		BufferedImage rgb = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = rgb.createGraphics();
		g.setColor(java.awt.Color.blue);
		g.fillRect(8, 0, 8, 8);
		ByteArrayOutputStream jfif = new ByteArrayOutputStream();
		ImageIO.write(rgb, "jpg", jfif);
		// Decode [1 0] on all four components undoes the inverted storage described below.
		String cmyk = "/Width 16/Height 8/ColorSpace/DeviceCMYK/BitsPerComponent 8/Filter/DCTDecode/Decode[1 0 1 0 1 0 1 0]";
		BufferedImage img = render("q 20 0 0 10 0 80 cm /I5 Do Q q 20 0 0 10 50 80 cm /I6 Do Q"
				+ " q 20 0 0 10 0 60 cm /I7 Do Q q 20 0 0 10 50 60 cm /I8 Do Q",
				image("/Width 16/Height 8/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode", jfif.toByteArray()),
				image("/Width 16/Height 8/ColorSpace/DeviceGray/BitsPerComponent 8/Filter/DCTDecode",
						jpeg(halves(new int[] { 40 }, new int[] { 200 }), -1)),
				// Adobe CMYK is stored inverted: red (0 1 1 0) as 255 0 0 255, white as 255 255 255 255
				image(cmyk, jpeg(halves(new int[] { 255, 0, 0, 255 }, new int[] { 255, 255, 255, 255 }), 0)),
				// YCCK holds the YCbCr of 255 minus the first three inverted inks: red is Y 179 Cb 171 Cr 0
				image(cmyk, jpeg(halves(new int[] { 179, 171, 0, 255 }, new int[] { 0, 128, 128, 255 }), 2)));
		// I5 is black and blue, I6 gray 40 and 200 (0x28 and 0xC8), and I7 and I8 both red and
		// white, each within 24 per channel.
		assertNear(0x000000, img, 5, 15);
		assertNear(0x0000FF, img, 15, 15);
		assertNear(0x282828, img, 55, 15);
		assertNear(0xC8C8C8, img, 65, 15);
		assertNear(0xFF0000, img, 5, 35);
		assertNear(0xFFFFFF, img, 15, 35);
		assertNear(0xFF0000, img, 55, 35);
		assertNear(0xFFFFFF, img, 65, 35);
	}

	@Test
	public void jbig2ImagesDecodeAsGrayAndAsStencil() throws Exception {
		// a page information segment and an immediate lossless generic region coded with MMR
		byte[] page = hex("000000003000010000001300000018000000100000000000000000000000000000012700010000003b"
				+ "000000180000001000000000000000000001" + G4);
		// The same segment data draws once as a gray image and once as a stencil in red; 24 by 16
		// at y 74 covers rows 10 to 26, one sample per pixel.
		BufferedImage img = render("q 24 0 0 16 0 74 cm /I5 Do Q q 1 0 0 rg 24 0 0 16 50 74 cm /I6 Do Q",
				image("/Width 24/Height 16/ColorSpace/DeviceGray/BitsPerComponent 1/Filter/JBIG2Decode", page),
				image("/Width 24/Height 16/ImageMask true/BitsPerComponent 1/Filter/JBIG2Decode", page));
		// In the gray image a set bit draws black, and in the stencil the same bits fill red while
		// clear bits leave the page white.
		assertRgb(0x000000, img, 0, 10);
		assertRgb(0xFFFFFF, img, 2, 12);
		assertRgb(0x000000, img, 5, 11);
		assertRgb(0xFF0000, img, 50, 10);
		assertRgb(0xFFFFFF, img, 52, 12);
	}

	@Test
	public void jbig2GlobalsHoldSegmentsThePageRefersTo() throws Exception {
		// the globals hold a pattern dictionary of a white and a black 4x4 pattern; the page's
		// halftone region (segment 3, referring to segment 1) lays them out 4 across, 2 down
		String page = "00000002300001000000130000001000000008000000000000000000000000000003172001010000002e"
				+ "000000100000000800000000000000000001000000040000000200000000000000000400000026a8256940040040";
		String dict = "/Width 16/Height 8/ColorSpace/DeviceGray/BitsPerComponent 1/Filter/JBIG2Decode";
		// Object 6 is the globals stream named by I5's DecodeParms; I7 holds the same page data
		// with no globals.
		BufferedImage img = render("q 16 0 0 8 0 82 cm /I5 Do Q q 16 0 0 8 50 82 cm /I7 Do Q",
				image(dict + "/DecodeParms<</JBIG2Globals 6 0 R>>", hex(page)),
				"<</Length 23>>stream\n" + latin1(hex("000000011000000000000c0104040000000136ff001001")) + "\nendstream",
				image(dict, hex(page)));
		// With 4 by 4 cells, x 1 and 5 and rows 11 and 15 fall in four different cells, which
		// alternate black and white.
		assertRgb(0x000000, img, 1, 11);
		assertRgb(0xFFFFFF, img, 5, 11);
		assertRgb(0xFFFFFF, img, 1, 15);
		assertRgb(0x000000, img, 5, 15);
		// without its globals the page does not decode and draws as the placeholder
		assertRgb(0xC0C0C0, img, 55, 15);
	}

	@Test
	public void jpxImagesDecode() throws Exception {
		// a 4x4 codestream by opj_compress, red left and blue right, its comment segment removed
		BufferedImage img = render("q 20 0 0 10 0 80 cm /I5 Do Q", image("/Width 4/Height 4/Filter/JPXDecode",
				hex("ff4fff51002f000000000004000000040000000000000000000000040000000400000000000000000003070101070101070101"
						+ "ff52000c00000001010004040001ff5c00044040ff90000a0000000000290001ff93cfb4201150498a65200005df80281c"
						+ "f2dbc77fdf802813ff48e423ffd9")));
		// Four samples across a 20-wide box give 5 pixels per sample, so x 2 lies in the left
		// column and x 17 in the right.
		assertNear(0xFF0000, img, 2, 15);
		assertNear(0x0000FF, img, 17, 15);
	}

	@Test
	public void ccittImagesDecodeGroup3And4() throws Exception {
		String dict = "/Width 24/Height 16/ColorSpace/DeviceGray/BitsPerComponent 1/Filter/CCITTFaxDecode/DecodeParms";
		BufferedImage img = render("q 24 0 0 16 0 74 cm /I5 Do Q q 24 0 0 16 30 74 cm /I6 Do Q"
				+ " q 24 0 0 16 60 74 cm /I7 Do Q",
				image(dict + "<</K -1/Columns 24>>", hex(G4)),
				image(dict + "<</K 1/Columns 24/Rows 16>>", hex("0019a8170014ab2ab800cd562a9000b656b0019aaf5a20016ca0e0033554"
						+ "4420016ca440066a908e8005b2a90019aaf6ea68005ecaf800cd57bb5c8005ecac800cd57be56800511180")),
				image(dict + "<</K -1/Columns 24/BlackIs1 true>>", hex(G4)));
		// I5 at x 0 (K -1) and I6 at x 30 (K 1 with Rows) must give the same picture.
		for (int x = 0; x < 60; x += 30) {
			assertRgb(0x000000, img, x, 10);
			assertRgb(0xFFFFFF, img, x + 2, 12);
			assertRgb(0x000000, img, x + 5, 11);
		}
		// BlackIs1 true inverts the same Group 4 data, so I7 is white where the others are black.
		assertRgb(0xFFFFFF, img, 60, 10);
		assertRgb(0x000000, img, 62, 12);
	}

	@Test
	public void imagesThatFailToDecodeDrawAsPlaceholders() throws Exception {
		// The image's DCT data fails to decode and draws as a C0C0C0 box; the blue rectangle drawn
		// next shows whether drawing went on.
		BufferedImage img = render("q 20 0 0 10 0 80 cm /I5 Do Q q 1 0 0 1 0 0 cm 0 0 1 rg 50 80 20 10 re f Q",
				image("/Width 2/Height 1/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode", hex("ffd8ffff00")));
		assertRgb(0xC0C0C0, img, 5, 15);
		// the page goes on after it
		assertRgb(0x0000FF, img, 55, 15);
	}
}
