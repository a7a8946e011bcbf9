/*
 * Reads a document from a URL; each openStream opens a new stream, and the name is the URL text.
 */
package com.solvalio.pdf.source;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlSource extends Source {
	private URL url;

	public UrlSource(URL url) {
		this.url = url;
	}

	public InputStream openStream() throws IOException {
		return url.openStream();
	}

	public String getName() {
		return url.toString();
	}
}
