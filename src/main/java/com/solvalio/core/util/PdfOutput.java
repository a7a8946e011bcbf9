/*
 * Counts every byte written, so callers can use getPosition as a file offset, for example in
 * cross-reference entries.
 */
package com.solvalio.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte output that counts its position. Strings are written one byte a character. Without a
 * stream the bytes are kept in memory.
 */
public class PdfOutput {
	private OutputStream out;
	private long position;

	public PdfOutput(OutputStream out) {
		this.out = out == null ? new ByteArrayOutputStream() : out;
	}

	public long getPosition() {
		return position;
	}

	public void write(String s) throws IOException {
		// ISO-8859-1 maps each character from U+0000 to U+00FF to one byte, and any other
		// character becomes '?'.
		write(s.getBytes("ISO-8859-1")); //$NON-NLS-1$
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
		position += b.length;
	}

	public String toString() {
		try {
			// Only works when the output was built without a stream, since the cast needs the
			// in-memory buffer.
			return ((java.io.ByteArrayOutputStream)out).toString("ISO-8859-1"); //$NON-NLS-1$
		} catch (java.io.UnsupportedEncodingException e) {
			return out.toString();
		}
	}
}
