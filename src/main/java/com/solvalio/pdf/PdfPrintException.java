/*
 * A PdfException subtype that marks printing failures, carrying a message.
 */
package com.solvalio.pdf;

/**
 * A document could not be printed.
 */
public class PdfPrintException extends PdfException {
	public PdfPrintException(String message) {
		super(message);
	}
}
