/*
 * A PDF integer held as a long; it reads, compares and writes with the full value.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

/**
 * An integer too wide for an int, such as a file offset.
 */
public class PdfLong extends PdfNumber {
	private long value;

	public PdfLong(long value) {
		// The base class keeps only the int cast, so intValue of 5000000000 is 705032704, while
		// longValue and writing keep 5000000000.
		super((int)value);
		this.value = value;
	}

	public long longValue() {
		return value;
	}

	public double doubleValue() {
		return value;
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
		out.write(String.valueOf(value));
	}
}
