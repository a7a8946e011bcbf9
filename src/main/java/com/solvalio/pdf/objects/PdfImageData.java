/*
 * Wraps an image stream as an image object, keeping its entries and sharing its stored bytes.
 */
package com.solvalio.pdf.objects;

/**
 * An image XObject stream for a page: the entries and stored data of an image stream.
 */
public class PdfImageData extends PdfStream {
	public PdfImageData(PdfStream image) {
		super(image);
		// The same byte array is stored, not a copy, so a change to its bytes shows in both
		// streams.
		setRawData(image.getRawData());
	}
}
