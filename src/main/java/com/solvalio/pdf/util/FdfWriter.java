/*
 * Writes FDF text to an output stream one byte per character.
 */
package com.solvalio.pdf.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes FDF file text.
 */
public class FdfWriter extends StreamWriter {
	public FdfWriter(OutputStream out) {
		super(out);
	}

	/**
	 * Writes the text one byte a character (ISO-8859-1).
	 */
	public void writeText(String text) throws IOException {
		// Characters above 255 cannot be encoded and are written as ?.
		write(text.getBytes("ISO-8859-1")); //$NON-NLS-1$
	}
}
