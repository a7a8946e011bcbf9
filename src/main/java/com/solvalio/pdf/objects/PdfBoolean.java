/*
 * Immutable PDF boolean that writes itself as the keyword true or false, whatever decryptor or
 * object number it is given.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

public class PdfBoolean extends PdfObject {
	private boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
		out.write(value ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
