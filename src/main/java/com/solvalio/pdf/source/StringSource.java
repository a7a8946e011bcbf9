/*
 * Opens a document from a string that may be a URL or a file path, and names it by that string.
 */
package com.solvalio.pdf.source;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A document named by a string: a URL, or else a file path.
 */
public class StringSource extends Source {
	private String name;

	public StringSource(String name) {
		this.name = name;
	}

	public InputStream openStream() throws IOException {
		try {
			// Only a malformed URL, such as a path with no protocol like docs/a.pdf, falls back to
			// a file; a URL that fails to open throws.
			return new URL(name).openStream();
		} catch (MalformedURLException e) {
			return new FileInputStream(name);
		}
	}

	public String getName() {
		return name;
	}
}
