/*
 * Holds an ExtGState dictionary with CA and ca set from the two alphas, plus a name that is not
 * written into the dictionary. equals compares the alphas exactly with == and the names with null
 * allowed, so two keys built from the same values and name match.
 */
package com.solvalio.document.writer;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;

/**
 * The graphics-state dictionary that sets the stroke and fill alpha, identified by both values
 * and a name so that one dictionary serves every equal use.
 */
public class StampKey extends PdfDictionary {
	private double strokeAlpha;
	private double fillAlpha;
	private String name;

	public StampKey(double strokeAlpha, double fillAlpha, String name) {
		this.strokeAlpha = strokeAlpha;
		this.fillAlpha = fillAlpha;
		this.name = name;
		put("Type", new PdfName("ExtGState")); //$NON-NLS-1$ //$NON-NLS-2$
		put("CA", new PdfReal(strokeAlpha)); //$NON-NLS-1$
		put("ca", new PdfReal(fillAlpha)); //$NON-NLS-1$
	}

	/**
	 * Equal alphas and name.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof StampKey)) {
			return false;
		}
		StampKey k = (StampKey) o;
		return k.strokeAlpha == strokeAlpha && k.fillAlpha == fillAlpha && (name == null ? k.name == null : name.equals(k.name));
	}
}
