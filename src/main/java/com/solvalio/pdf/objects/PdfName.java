/*
 * A PDF name object: an unescaped name string that compares exactly, matches loosely through
 * isName, and writes itself in escaped slash syntax.
 */
package com.solvalio.pdf.objects;

import com.solvalio.content.CharClasses;
import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

public class PdfName extends PdfObject {
	private String name;

	public PdfName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Compares without regard to case, as the readers of the Type entry expect ("xref").
	 */
	public boolean isName(String name) {
		return this.name.equalsIgnoreCase(name);
	}

	public boolean equals(Object o) {
		// Exact, case-sensitive match, so /Type and /type are different keys even though isName
		// treats them alike; hashCode follows the same string.
		return o instanceof PdfName && ((PdfName)o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Bytes outside '!'..'~', delimiters and '#' are written as #xx.
	 */
	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
		StringBuffer sb = new StringBuffer("/"); //$NON-NLS-1$
		// Escaping works on UTF-8 bytes, so é becomes the two bytes c3 a9 and is written #c3#a9.
		byte[] b = name.getBytes("UTF-8"); //$NON-NLS-1$
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			// A space (0x20) falls below '!' and is written #20; '#' itself becomes #23, so a
			// reader never takes it for the start of an escape.
			if (c < '!' || c > '~' || c == '#' || CharClasses.isDelimiter((byte)c)) {
				sb.append('#').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
			} else {
				sb.append((char)c);
			}
		}
		out.write(sb.toString());
	}
}
