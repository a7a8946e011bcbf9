/*
 * Lists the image file extensions accepted for adding as pages.
 */
package com.solvalio.pdf.util;

import java.util.Vector;

/**
 * The image file extensions, in lower case, that can be added as pages.
 */
public final class ImageTypes {
	public static final Vector extensions = new Vector();

	static {
		// Entries are lower case and Vector.contains is case-sensitive, so an extension must be
		// lowercased before it is looked up.
		extensions.add("jpg"); //$NON-NLS-1$
		extensions.add("jpe"); //$NON-NLS-1$
		extensions.add("jpeg"); //$NON-NLS-1$
		extensions.add("tif"); //$NON-NLS-1$
		extensions.add("tiff"); //$NON-NLS-1$
		extensions.add("png"); //$NON-NLS-1$
		extensions.add("gif"); //$NON-NLS-1$
	}

	private ImageTypes() {
	}
}
