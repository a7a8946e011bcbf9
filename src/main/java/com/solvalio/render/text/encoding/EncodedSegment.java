/*
 * Pairs a run of encoded bytes with its type; only classes in this package can create one, and
 * others read it through the getters.
 */
package com.solvalio.render.text.encoding;

/**
 * A run of text with its bytes: type 0 holds WinAnsi codes, type 1 characters WinAnsi cannot
 * encode (one placeholder byte each).
 */
public class EncodedSegment {
	private int type;
	private byte[] bytes;

	EncodedSegment(int type, byte[] bytes) {
		this.type = type;
		this.bytes = bytes;
	}

	public int getType() {
		return type;
	}

	public byte[] getBytes() {
		// The array is returned as held, not copied.
		return bytes;
	}
}
