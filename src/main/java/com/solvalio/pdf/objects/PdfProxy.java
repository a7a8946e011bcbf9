/*
 * Wraps one PDF object and writes exactly as that object does.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

/**
 * Stands for another object; copies between documents store the target in its place.
 */
public class PdfProxy extends PdfContainer {
	private PdfObject target;

	public PdfProxy(PdfObject target) {
		this.target = target;
	}

	public PdfObject getTarget() {
		return target;
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException {
		// The proxy's own number and generation are passed on, so strings in the target are
		// encrypted with the key of the object the proxy is stored as.
		target.writeTo(out, crypt, num, gen);
	}
}
