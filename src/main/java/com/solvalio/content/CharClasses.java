/*
 * The static block fills a 256-entry table once, when the class loads; every byte it does not list
 * keeps the default class 0.
 */
package com.solvalio.content;

/**
 * The PDF character classes: 1 for white space, 2 for delimiters, 0 for regular characters.
 */
public class CharClasses {
	public static final int[] classes = new int[256];

	static {
		String white = "\0\t\n\f\r "; //$NON-NLS-1$
		String delimiters = "()<>[]{}/%"; //$NON-NLS-1$
		for (int i = 0; i < white.length(); i++)
			classes[white.charAt(i)] = 1;
		for (int i = 0; i < delimiters.length(); i++)
			classes[delimiters.charAt(i)] = 2;
	}

	public static boolean isDelimiter(byte b) {
		// Masking with 0xFF turns a negative byte such as -1 into the index 255.
		return classes[b & 0xFF] == 2;
	}
}
