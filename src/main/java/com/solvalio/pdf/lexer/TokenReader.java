/*
 * Cursor over the bytes the object parser reads: read consumes, peek looks ahead, and getPosition
 * with seek mark and return to a place.
 */
package com.solvalio.pdf.lexer;

/**
 * Byte input for the object parser.
 */
public interface TokenReader {
	/**
	 * The next byte, or -1 at the end.
	 */
	int read();

	/**
	 * The next byte without consuming it, or -1 at the end.
	 */
	int peek();

	long getPosition();

	void seek(long position);
}
