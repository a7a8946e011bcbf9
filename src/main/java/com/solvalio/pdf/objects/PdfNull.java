/*
 * The PDF null object, which always writes the keyword null and carries no value.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

public class PdfNull extends PdfObject {
	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
		out.write("null"); //$NON-NLS-1$
	}
}
