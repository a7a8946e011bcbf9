package com.solvalio.render.color;

import static org.junit.Assert.*;

import com.solvalio.content.ObjectParser;
import com.solvalio.core.io.PeekableInput;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.render.Resources;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ColorSpaceTest {
	static PdfObject parse(String s) throws Exception {
		return ObjectParser.readObject(new PeekableInput(new ByteArrayInputStream(s.getBytes("ISO-8859-1"))), null);
	}

	/** A PostScript calculator function of one input with the given outputs. */
	static String calculator(String program, int outputs) {
		StringBuffer range = new StringBuffer();
		for (int i = 0; i < outputs; i++)
			range.append(" -99 99");
		return "<</FunctionType 4/Domain[0 1]/Range[" + range + "]/Length " + program.length() + ">>stream\n" + program
				+ "\nendstream";
	}

	static float[] evaluate(String function, float x) throws Exception {
		return PdfFunction.create(parse(function)).evaluate(new float[] { x });
	}

	static int rgb(ColorSpace cs, float... c) {
		return cs.toColor(c).getRGB() & 0xFFFFFF;
	}

	@Test
	public void rendersSeparationColorThroughItsTintTransform() throws Exception {
		String content = "/CS0 cs 0.5 sc 10 10 50 50 re f";
		String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 100]/Contents 4 0 R/Resources<</ColorSpace<</CS0"
						+ "[/Separation/Spot/DeviceCMYK<</FunctionType 2/Domain[0 1]/C0[0 0 0 0]/C1[0 1 1 0]/N 1>>]>>>>>>",
				"<</Length " + content.length() + ">>stream\n" + content + "\nendstream" };
		StringBuffer sb = new StringBuffer("%PDF-1.4\n");
		StringBuffer xref = new StringBuffer("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = sb.length();
		sb.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(sb.toString().getBytes("ISO-8859-1")), null);
		// Tint 0.5 gives CMYK 0 0.5 0.5 0, light red; the square is at x 10..60, y 40..90 in the image,
		// its upper left corner clear of the demo watermark.
		assertEquals(0xFFFF8080, doc.getPage(0).renderImage(72).getRGB(15, 45));
	}

	@Test
	public void functionsOfEachTypeEvaluate() throws Exception {
		String exponential = "<</FunctionType 2/Domain[0 1]/C0[0 1]/C1[1 0]/N 2>>";
		assertArrayEquals(new float[] { 0.25F, 0.75F }, evaluate(exponential, 0.5F), 1e-6F);
		assertArrayEquals(new float[] { 1, 0 }, evaluate(exponential, 3), 1e-6F);
		String stitching = "<</FunctionType 3/Domain[0 1]/Bounds[0.5]/Encode[0 1 1 0]/Functions[" + exponential
				+ "<</FunctionType 2/C0[0 0]/C1[0 1]>>]>>";
		assertArrayEquals(new float[] { 0, 0.5F }, evaluate(stitching, 0.75F), 1e-6F);
		String sampled = "<</FunctionType 0/Domain[0 1 0 1]/Range[0 1]/Size[2 2]/BitsPerSample 4/Length 2>>stream\n"
				+ "\u000F\u00FF\nendstream";
		assertArrayEquals(new float[] { 0.625F }, PdfFunction.create(parse(sampled)).evaluate(new float[] { 0.5F, 0.25F }),
				1e-6F);
		assertArrayEquals(new float[] { 0.5F, 0.4F, 1 }, evaluate(calculator(
				"{ dup 1 exch sub exch dup 0.8 mul exch 0.4 gt { 1 } { 0 } ifelse }", 3), 0.5F), 1e-6F);
		assertArrayEquals(new float[] { 1, 5, 2, 3, 5, 3, -6, 45, -2 }, evaluate(calculator(
				"{ pop 1 2 3 5 3 1 roll 2 index 7 2 idiv 5 not 1 1 atan -2.5 round }", 9), 0), 1e-6F);
		PdfArray pair = (PdfArray) parse("[<</FunctionType 2/C0[0]/C1[1]/N 2>>]");
		pair.add(parse(calculator("{ 2 mul }", 1)));
		assertArrayEquals(new float[] { 0.25F, 1 }, PdfFunction.create(pair).evaluate(new float[] { 0.5F }), 1e-6F);
	}

	@Test
	public void colorSpacesConvertTheirComponents() throws Exception {
		ColorSpaceFactory factory = new ColorSpaceFactory();
		assertEquals(0xFF8080, rgb(CmykColorSpace.getInstance(), 0, 0.5F, 0.5F, 0));
		assertEquals(0x000000, rgb(CmykColorSpace.getInstance(), 0, 0, 0, 1.5F));
		PdfDictionary res = (PdfDictionary) parse("<</ColorSpace<</Spot[/Separation/S/DeviceRGB"
				+ "<</FunctionType 2/C0[1 1 1]/C1[1 0 0]>>]/Duo[/DeviceN[/A/B]/DeviceRGB]>>>>");
		((PdfArray) ((PdfDictionary) res.get("ColorSpace")).get("Duo")).add(parse(
				"<</FunctionType 4/Domain[0 1 0 1]/Range[0 1 0 1 0 1]/Length 5>>stream\n{ 0 }\nendstream"));
		Resources resources = new Resources(null, res);
		ColorSpace spot = factory.createColorSpace(new PdfName("Spot"), resources, null);
		assertEquals(0xFF8080, rgb(spot, 0.5F));
		assertEquals(0xFF0000, rgb(spot, 2));
		ColorSpace duo = factory.createColorSpace(new PdfName("Duo"), resources, null);
		assertEquals(2, duo.getNumComponents());
		assertEquals(0x00FF00, rgb(duo, 0, 1));
		ColorSpace indexed = factory.createColorSpace(parse("[/Indexed/Spot 1<00FF>]"), resources, null);
		assertEquals(0xFF0000, rgb(indexed, 1));
		assertEquals(0xFFFFFF, rgb(indexed, 0));
		ColorSpace none = factory.createColorSpace(parse("[/Separation/None/DeviceGray<</FunctionType 2>>]"), null, null);
		assertEquals(0, none.toColor(new float[] { 1 }).getAlpha());
		assertEquals(0xA15DAB, rgb(factory.createColorSpace(parse("[/Lab<</WhitePoint[0.9505 1 1.089]>>]"), null, null), 50,
				40, -30));
		PdfArray icc = (PdfArray) parse("[/ICCBased]");
		icc.add(parse("<</N 4/Length 0>>stream\n\nendstream"));
		assertEquals(0xFF0000, rgb(factory.createColorSpace(icc, null, null), 0, 1, 1, 0));
	}
}
