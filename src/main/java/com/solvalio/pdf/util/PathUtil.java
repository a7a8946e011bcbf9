/*
 * Builds the path to a source document that an exported file stores, relative to the export's
 * folder where possible.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.source.FileSource;
import com.solvalio.pdf.source.Source;

import java.io.File;

/**
 * File paths written into exported files.
 */
public final class PathUtil {
	private PathUtil() {
	}

	/**
	 * The document's path as an exported file at target should name it: relative to target's
	 * folder, with / separators, for a document read from a file; the source's own name for any
	 * other source; null without a source.
	 */
	public static String resolve(File target, Source source) {
		if (source == null)
			return null;
		if (!(source instanceof FileSource))
			return source.getName();
		File document = ((FileSource)source).getFile().getAbsoluteFile();
		File folder = target.getAbsoluteFile().getParentFile();
		try {
			// Both paths are absolute and normalized, so . and .. parts cancel; for target
			// /a/b/out.fdf and document /a/c/doc.pdf the result is ../c/doc.pdf.
			return folder.toPath().normalize().relativize(document.toPath().normalize()).toString().replace(File.separatorChar, '/');
		} catch (IllegalArgumentException e) {
			// on another root (drive) no relative path exists
			return document.getPath().replace(File.separatorChar, '/');
		}
	}
}
