/*
 * A BufferedOutputStream under its own type, with the default buffer size and nothing added.
 */
package com.solvalio.pdf.util;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A buffered stream that exported files are written through; flush it when done.
 */
public class StreamWriter extends BufferedOutputStream {
	public StreamWriter(OutputStream out) {
		super(out);
	}
}
