/*
 * Builds a complete PDF as text: four fixed objects, any extra ones, a cross-reference table of
 * byte offsets, and a trailer pointing at the catalog. The resources string is pasted straight
 * after /Resources, so tests can append more page keys, such as a CropBox, after the dictionary.
 */
package com.solvalio.render;

import com.solvalio.document.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

/**
 * Test PDFs of one page: a content stream, the page's resources and rotation, and extra objects
 * numbered from 5 (objects 1 to 4 are the catalog, page tree, page and content).
 */
public class OnePage {
	public static byte[] bytes(int width, int height, int rotate, String content, String resources, String... extra)
			throws Exception {
		String[] objects = new String[4 + extra.length];
		objects[0] = "<</Type/Catalog/Pages 2 0 R>>";
		objects[1] = "<</Type/Pages/Kids[3 0 R]/Count 1>>";
		objects[2] = "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + width + " " + height + "]/Rotate " + rotate
				+ "/Contents 4 0 R/Resources" + resources + ">>";
		// Length counts characters, which equals bytes because the file is encoded as ISO-8859-1,
		// one byte per character.
		objects[3] = "<</Length " + content.length() + ">>stream\n" + content + "\nendstream";
		System.arraycopy(extra, 0, objects, 4, extra.length);
		StringBuffer sb = new StringBuffer("%PDF-1.4\n");
		StringBuffer xref = new StringBuffer("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// The offset is taken before the object is appended, so it points at its "n 0 obj"
			// line; each entry is the 20 bytes the cross-reference format needs.
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = sb.length();
		sb.append(xref).append("trailer\n<</Size " + (objects.length + 1) + "/Root 1 0 R>>\nstartxref\n").append(start)
				.append("\n%%EOF\n");
		return sb.toString().getBytes("ISO-8859-1");
	}

	public static PdfDocument open(int width, int height, int rotate, String content, String resources,
			String... extra) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(bytes(width, height, rotate, content, resources, extra)), null);
	}

	/** The page rendered at 72 dpi, one pixel per point. */
	public static BufferedImage render(String content, String resources, String... extra) throws Exception {
		return open(200, 100, 0, content, resources, extra).getPage(0).renderImage(72);
	}
}
