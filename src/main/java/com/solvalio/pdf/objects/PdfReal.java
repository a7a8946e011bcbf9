/*
 * A real PDF number that keeps the full double for reading and rounds it only when written;
 * intValue truncates toward zero, so 2.7 gives 2.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;
import java.math.BigDecimal;

public class PdfReal extends PdfNumber {
	private double value;

	public PdfReal(double value) {
		super((int)value);
		this.value = value;
	}

	public long longValue() {
		return (long)value;
	}

	public double doubleValue() {
		return value;
	}

	/**
	 * Writes at most five decimals and never an exponent, which PDF syntax does not allow.
	 */
	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
		// 100.0 becomes 100.00000, then 1E+2 after stripping, and toPlainString prints 100; 0.1
		// prints 0.1.
		BigDecimal d = new BigDecimal(value).setScale(5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
		// Values that round to zero, such as 0.000001 or -0.000001, are written 0 whatever the
		// scale, never -0 or 0.00000.
		out.write(d.signum() == 0 ? "0" : d.toPlainString()); //$NON-NLS-1$
	}
}
