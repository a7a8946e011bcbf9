/*
 * A ByteArrayOutputStream with single-byte appends and direct reads of its internal array.
 */
package com.solvalio.core.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer.
 */
public class ByteBuffer extends ByteArrayOutputStream {
	public ByteBuffer() {
	}

	public ByteBuffer(int size) {
		super(size);
	}

	public void write(byte b) {
		super.write(b);
	}

	public void append(byte b) {
		super.write(b);
	}

	/**
	 * Reads the backing array without a check, so index must be below size() to get a written
	 * byte.
	 */
	public byte byteAt(int index) {
		return buf[index];
	}

	/**
	 * The first length bytes.
	 */
	public byte[] copyOf(int length) {
		return java.util.Arrays.copyOf(buf, length);
	}
}
