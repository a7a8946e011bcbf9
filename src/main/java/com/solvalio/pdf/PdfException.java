/*
 * The checked base exception for document failures, carrying only a message.
 */
package com.solvalio.pdf;

/**
 * Checked exception for every failure to read, decrypt or write a PDF document.
 */
public class PdfException extends Exception {
	private static final long serialVersionUID = 1L;

	public PdfException(String message) {
		super(message);
	}
}
