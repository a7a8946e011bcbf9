package com.solvalio.core.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer.
 */
public class ByteBuffer extends ByteArrayOutputStream {
	public void write(byte b) {
		super.write(b);
	}
}
