/*
 * Finds a file's extension from the last part of its name.
 */
package com.solvalio.pdf.util;

import java.io.File;

/**
 * File name extensions.
 */
public final class ExtensionUtil {
	private ExtensionUtil() {
	}

	/**
	 * The text after the last dot of the file's name, as written; null when there is none.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// README and file. give null, .profile gives profile, a.tar.gz gives gz, and case is kept,
		// so A.JPG gives JPG.
		if (dot < 0 || dot == name.length() - 1)
			return null;
		return name.substring(dot + 1);
	}
}
