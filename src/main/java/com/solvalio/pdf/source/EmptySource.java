/*
 * A source with no bytes: each open gives a fresh empty stream, and its name is empty.
 */
package com.solvalio.pdf.source;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The source of a document made in memory.
 */
public class EmptySource extends Source {
	public InputStream openStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	public String getName() {
		return ""; //$NON-NLS-1$
	}
}
