/*
 * Turns Java strings into single-byte code page 1252 bytes, either whole with a strict or lenient
 * fallback, or split into encodable and unencodable runs. One shared instance holds the charset;
 * each call makes its own encoder, so calls share no encoder state.
 */
package com.solvalio.render.text.encoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Vector;

/**
 * Encodes text in WinAnsiEncoding (Windows code page 1252), one byte a character.
 */
public class TextEncoder {
	private static final TextEncoder instance = new TextEncoder();

	private Charset charset = Charset.forName("windows-1252"); //$NON-NLS-1$

	private TextEncoder() {
	}

	public static TextEncoder getInstance() {
		return instance;
	}

	/**
	 * The bytes of the text. A character that cannot be encoded makes the result null when strict,
	 * and becomes '?' otherwise.
	 */
	public byte[] encode(String text, boolean strict) {
		// A fresh encoder per call, since CharsetEncoder instances keep state and are not meant to
		// be shared between threads.
		CharsetEncoder enc = charset.newEncoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (enc.canEncode(c)) {
				// In this charset every encodable character is one byte, so the first byte is the
				// whole encoding.
				out.write(String.valueOf(c).getBytes(charset)[0]);
			} else if (strict) {
				return null;
			} else {
				// Example: "ab中" gives a, b and '?' when lenient, and null when strict.
				out.write('?');
			}
		}
		// Empty text gives an empty array.
		return out.toByteArray();
	}

	/**
	 * Splits the text into runs that can and cannot be encoded, in order.
	 */
	public Vector splitSegments(String text) {
		CharsetEncoder enc = charset.newEncoder();
		Vector segments = new Vector();
		int start = 0;
		// Each pass takes the longest run of characters that are all encodable or all not; e.g.
		// "ab中文c" gives a type 0 run "ab", a type 1 run of two '?' bytes, then a type 0 run "c".
		while (start < text.length()) {
			boolean encodable = enc.canEncode(text.charAt(start));
			int end = start + 1;
			while (end < text.length() && enc.canEncode(text.charAt(end)) == encodable) {
				end++;
			}
			if (encodable) {
				segments.add(new EncodedSegment(0, text.substring(start, end).getBytes(charset)));
			} else {
				byte[] b = new byte[end - start];
				java.util.Arrays.fill(b, (byte) '?');
				segments.add(new EncodedSegment(1, b));
			}
			start = end;
		}
		return segments;
	}
}
