/*
 * Reads the whole input into memory in the constructor and then serves bytes from an index. read
 * moves the position forward, peek leaves it where it is, and seek moves it anywhere within the
 * data.
 */
package com.solvalio.core.io;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.lexer.TokenReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Token input over a stream that is read into memory at once, so a byte can be looked at
 * before it is consumed and the position can be moved.
 */
public class PeekableInput implements TokenReader {
	private byte[] data;
	private int position;

	public PeekableInput(InputStream in) throws PdfException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		try {
			for (int n = in.read(b); n != -1; n = in.read(b))
				out.write(b, 0, n);
		} catch (IOException e) {
			throw new PdfException(new StringBuffer("Error reading input: ").append(e.getMessage()).toString()); //$NON-NLS-1$
		}
		data = out.toByteArray();
	}

	public int read() {
		// Bytes are masked to 0..255, so -1 appears only at the end of the data.
		return position < data.length ? data[position++] & 0xFF : -1;
	}

	public int peek() {
		return position < data.length ? data[position] & 0xFF : -1;
	}

	public long getPosition() {
		return position;
	}

	public void seek(long position) {
		// Positions are clamped to 0..length: seek(-5) goes to 0, and seeking past the end makes
		// read and peek return -1.
		this.position = (int) Math.max(0, Math.min(position, data.length));
	}
}
