/*
 * Wraps a stream the caller already opened, with an empty name.
 */
package com.solvalio.pdf.source;

import java.io.InputStream;

/**
 * A stream the caller opened; it can be read once.
 */
public class StreamSource extends Source {
	private InputStream in;

	public StreamSource(InputStream in) {
		this.in = in;
	}

	public InputStream openStream() {
		// Every call returns the same stream, so later reads continue where the first stopped.
		return in;
	}

	public String getName() {
		return ""; //$NON-NLS-1$
	}
}
