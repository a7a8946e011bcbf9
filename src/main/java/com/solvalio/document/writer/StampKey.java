package com.solvalio.document.writer;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;

/**
 * The graphics-state dictionary of a stamp, identified by its size and name so that one
 * dictionary serves every equal stamp.
 */
public class StampKey extends PdfDictionary {
	private double height;
	private double width;
	private String name;

	public StampKey(double height, double width, String name) {
		this.height = height;
		this.width = width;
		this.name = name;
		put("Type", new PdfName("ExtGState")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Equal size and name.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof StampKey)) {
			return false;
		}
		StampKey k = (StampKey) o;
		return k.height == height && k.width == width && (name == null ? k.name == null : name.equals(k.name));
	}
}
