/*
 * A codespace range together with its code length in bytes, which CharMap uses to pick the range
 * by a code's leading byte.
 */
package com.solvalio.render.font;

/**
 * A codespace range of a CMap: codes start..end, each byteLength bytes long.
 */
public class CodeSpaceRange {
	long start;
	long end;
	private int byteLength;

	public CodeSpaceRange(long start, long end, int byteLength) {
		this.start = start;
		this.end = end;
		this.byteLength = byteLength;
	}

	/**
	 * Orders by start code.
	 */
	public int compareTo(CodeSpaceRange other) {
		return start < other.start ? -1 : start > other.start ? 1 : 0;
	}

	public int getLength() {
		return byteLength;
	}

	/**
	 * Whether a code's first byte falls within the first bytes of the range.
	 */
	boolean containsFirstByte(char c) {
		// Only the leading byte of each bound is compared. Example: start 0x8140, end 0x9FFC, two
		// bytes: a shift of 8 gives first bytes 0x81 through 0x9F.
		int shift = 8 * (byteLength - 1);
		return c >= (start >> shift) && c <= (end >> shift);
	}
}
