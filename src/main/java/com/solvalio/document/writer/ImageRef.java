/*
 * Plain holder of an image's resource name, pixel width and height, and object reference.
 */
package com.solvalio.document.writer;

import com.solvalio.pdf.objects.PdfObjectRef;

/**
 * An image XObject registered on a page: its resource name, pixel size and reference.
 */
public class ImageRef {
	public String name;
	public int width;
	public int height;
	public PdfObjectRef ref;
}
