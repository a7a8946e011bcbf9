/*
 * Marker value for exhausted parser input; writeTo writes nothing, so it adds no bytes to output.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.crypto.Decryptor;

/**
 * Returned by the parser at the end of its input.
 */
public class EndOfContent extends PdfObject {
	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) {
	}
}
