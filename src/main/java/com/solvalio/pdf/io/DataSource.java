/*
 * Holds a whole file as one byte array and answers positional reads against it, returning -1
 * instead of throwing when a position falls outside the data.
 */
package com.solvalio.pdf.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Random access to the bytes of a file held in memory.
 */
public class DataSource {
	/**
	 * Kept as given by the byte[] constructor, not copied, so later changes by the caller show
	 * through.
	 */
	private byte[] data;

	public DataSource(byte[] data) {
		this.data = data;
	}

	/**
	 * Reads the whole stream and closes it.
	 */
	public DataSource(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		data = out.toByteArray();
	}

	public long length() {
		return data.length;
	}

	/**
	 * Copies up to len bytes from pos; returns the count copied, or -1 at or past the end.
	 */
	public int read(long pos, byte[] buf, int off, int len) {
		if (pos < 0 || pos >= data.length)
			return -1;
		// Clamped to what remains: with 10 bytes, pos 8 and len 5 copy 2.
		int n = (int)Math.min(len, data.length - pos);
		System.arraycopy(data, (int)pos, buf, off, n);
		return n;
	}

	/**
	 * The byte at pos, or -1 outside the data.
	 */
	public int read(long pos) {
		return pos < 0 || pos >= data.length ? -1 : data[(int)pos] & 0xFF;
	}
}
