/*
 * Base of the document sources: each opens an input stream to the bytes and names them.
 */
package com.solvalio.pdf.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a document's bytes come from.
 */
public abstract class Source {
	public abstract InputStream openStream() throws IOException;

	public abstract String getName();
}
