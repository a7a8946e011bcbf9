/*
 * Base type of all PDF values; subclasses override writeTo and, where they hold a number, name or
 * keyword, the matching test and getter, while toString renders any object through writeTo.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

/**
 * Root of the object model: every value read from or written to a PDF file.
 */
public abstract class PdfObject {

	/**
	 * The integer value of a number; 0 for every other kind.
	 */
	public int intValue() {
		return 0;
	}

	public boolean isKeyword(String keyword) {
		return false;
	}

	public boolean isName(String name) {
		return false;
	}

	/**
	 * Writes the object in PDF syntax. Strings and stream data are encrypted with the key of
	 * object num/gen when crypt is not null.
	 */
	public abstract void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException;

	/**
	 * Decrypts the strings and stream data held by an object read from an encrypted file.
	 */
	public void decrypt(Decryptor crypt, int num, int gen) throws PdfException {
	}

	/**
	 * The object in PDF syntax, strings in their literal or hex form.
	 */
	public String toString() {
		PdfOutput out = new PdfOutput(null);
		try {
			// With crypt null and object 0 0, nothing is encrypted, so the text shows the plain
			// bytes.
			writeTo(out, null, 0, 0);
		} catch (Exception e) {
			// Any failure while rendering falls back to the class name and hash that
			// Object.toString gives.
			return super.toString();
		}
		return out.toString();
	}
}
