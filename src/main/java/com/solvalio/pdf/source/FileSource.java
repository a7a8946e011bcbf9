/*
 * Reads a document from a file on disk; each openStream opens a new stream that the caller must
 * close, and the name is the path as given.
 */
package com.solvalio.pdf.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSource extends Source {
	private File file;

	public FileSource(String path) {
		file = new File(path);
	}

	public File getFile() {
		return file;
	}

	public InputStream openStream() throws IOException {
		return new FileInputStream(file);
	}

	public String getName() {
		return file.getPath();
	}
}
