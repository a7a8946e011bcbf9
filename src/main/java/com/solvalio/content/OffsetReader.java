/*
 * A cursor over a DataSource: readers that share one source each keep their own position, which
 * seek may move anywhere.
 */
package com.solvalio.content;

import com.solvalio.pdf.io.DataSource;
import com.solvalio.pdf.lexer.TokenReader;

/**
 * Reads a data source from a byte offset.
 */
public class OffsetReader implements TokenReader {
	private DataSource source;
	private long position;

	public OffsetReader(DataSource source) {
		this(source, 0);
	}

	public OffsetReader(DataSource source, long position) {
		this.source = source;
		this.position = position;
	}

	public int read() {
		int b = source.read(position);
		// The position advances only on a real byte, so reading at the end keeps returning the
		// negative end value.
		if (b >= 0)
			position++;
		return b;
	}

	public int peek() {
		return source.read(position);
	}

	public long getPosition() {
		return position;
	}

	public void seek(long position) {
		this.position = position;
	}
}
