/*
 * Keeps a keyword's text exactly as read; isKeyword compares case-sensitively, and writeTo emits
 * the text verbatim whatever decryptor or object number it is given.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

/**
 * A bare keyword read by the parser: obj, R, stream, xref, trailer, the array and dictionary
 * brackets, and content stream operators.
 */
public class Operator extends PdfObject {
	private String name;

	public Operator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isKeyword(String keyword) {
		return name.equals(keyword);
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
		out.write(name);
	}
}
