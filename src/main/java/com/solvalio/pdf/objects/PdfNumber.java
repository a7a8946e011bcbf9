/*
 * An integer PDF number whose subclasses override the value getters, so comparing and hashing go
 * through doubleValue.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

/**
 * An integer number. PdfLong and PdfReal extend it for wider and real values.
 */
public class PdfNumber extends PdfObject {
	private int value;

	public PdfNumber(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	public long longValue() {
		return intValue();
	}

	public double doubleValue() {
		return intValue();
	}

	public boolean equals(Object o) {
		// Compares by doubleValue across subclasses, so PdfNumber(3) equals PdfReal(3.0) and
		// PdfLong(3).
		return o instanceof PdfNumber && ((PdfNumber)o).doubleValue() == doubleValue();
	}

	public int hashCode() {
		// Truncating the double keeps equal numbers on equal hashes: 3 and 3.0 both hash to 3.
		return (int)doubleValue();
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
		out.write(String.valueOf(value));
	}
}
