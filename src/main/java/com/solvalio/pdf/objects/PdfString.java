/*
 * A PDF string kept as raw bytes plus the form to write it in. Text becomes bytes through the
 * String constructor and returns through getValue; writeTo encrypts the bytes first when asked and
 * then writes them as hex or as an escaped literal, and encode reuses that path without
 * encryption.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A string's bytes with the form it is written in: 0 for literal (...), 1 for hex &lt;...&gt;.
 */
public class PdfString extends PdfObject {
	private byte[] bytes;
	/**
	 * Left at 0 by the text constructor, so text is written as a literal unless setStringType
	 * changes it.
	 */
	private int stringType;

	/**
	 * Text that fits in one byte a character is stored as such; other text as UTF-16BE with a
	 * byte order mark.
	 */
	public PdfString(String text) {
		boolean wide = false;
		for (int i = 0; i < text.length(); i++)
			wide |= text.charAt(i) > 255;
		try {
			if (wide) {
				byte[] b = text.getBytes("UTF-16BE"); //$NON-NLS-1$
				bytes = new byte[b.length + 2];
				bytes[0] = (byte)0xFE;
				bytes[1] = (byte)0xFF;
				System.arraycopy(b, 0, bytes, 2, b.length);
			} else
				bytes = text.getBytes("ISO-8859-1"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public PdfString(byte[] bytes, int stringType) {
		this.bytes = bytes;
		this.stringType = stringType;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setStringType(int stringType) {
		this.stringType = stringType;
	}

	/**
	 * The text of the string: UTF-16BE when it starts with a byte order mark, otherwise one
	 * character a byte.
	 */
	public String getValue() {
		try {
			// FE FF as the first two bytes selects UTF-16BE and is dropped from the text.
			if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
				return new String(bytes, 2, bytes.length - 2, "UTF-16BE"); //$NON-NLS-1$
			return new String(bytes, "ISO-8859-1"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * The bytes as PDF string syntax: hex digits when hex is set, otherwise a literal with
	 * escapes; with delimit, inside <> or ().
	 */
	public static String encode(byte[] bytes, boolean delimit, boolean hex) {
		String s = new PdfString(bytes, hex ? 1 : 0).toString();
		// Without delimiters the first and last characters are cut: bytes 41 28 give <4128> or
		// (A\(), and so 4128 or A\(.
		return delimit ? s : s.substring(1, s.length() - 1);
	}

	public boolean equals(Object o) {
		// Only the bytes count, not the form, so (A) and <41> are equal.
		return o instanceof PdfString && java.util.Arrays.equals(((PdfString)o).bytes, bytes);
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(bytes);
	}

	public void decrypt(Decryptor crypt, int num, int gen) throws PdfException {
		bytes = crypt.decrypt(bytes, num, gen);
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException {
		// Encryption comes before encoding, so the hex digits and escapes describe the encrypted
		// bytes.
		byte[] b = crypt == null ? bytes : crypt.encrypt(bytes, num, gen);
		StringBuffer sb = new StringBuffer();
		if (stringType == 1) {
			sb.append('<');
			for (int i = 0; i < b.length; i++)
				sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
			sb.append('>');
		} else {
			sb.append('(');
			for (int i = 0; i < b.length; i++) {
				char c = (char)(b[i] & 0xFF);
				// Parentheses and backslash are escaped so the literal ends at the right place; a
				// carriage return is written as \r so it is not read as a line end.
				if (c == '(' || c == ')' || c == '\\')
					sb.append('\\').append(c);
				else if (c == '\r')
					sb.append("\\r"); //$NON-NLS-1$
				else
					sb.append(c);
			}
			sb.append(')');
		}
		out.write(sb.toString());
	}
}
