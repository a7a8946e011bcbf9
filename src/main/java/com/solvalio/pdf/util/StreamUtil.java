/*
 * Reads an input stream to its end into a byte array.
 */
package com.solvalio.pdf.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtil {
	private StreamUtil() {
	}

	/**
	 * Everything left in the stream; the stream is not closed.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads up to 8192 bytes per call until read returns -1; an empty stream gives an empty
		// array.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
