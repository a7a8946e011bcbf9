/*
 * A recursive-descent parser over a TokenReader. readToken turns bytes into single tokens,
 * readValue builds arrays, dictionaries and references from them, and readObject adds stream data
 * after a dictionary. Look-ahead tokens that do not form a reference are pushed back on a
 * LinkedList that each top-level call creates, so the reader can run ahead of the tokens already
 * returned. readStream may seek the reader backwards, and needs the XRefTable only to resolve an
 * indirect Length.
 */
package com.solvalio.content;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.lexer.TokenReader;
import com.solvalio.pdf.objects.EndOfContent;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfLong;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * Reads PDF syntax: single tokens, whole objects with their references and streams, and
 * indirect objects "num gen obj ... endobj".
 */
public class ObjectParser {

	/**
	 * The next token: a number, string, name, boolean, null, or an Operator for keywords and the
	 * brackets; EndOfContent at the end. Tokens pushed back on the stack are returned first.
	 */
	public static PdfObject readToken(TokenReader reader, LinkedList stack) throws PdfException {
		// Pushed-back tokens come off the front of the list, so readValue's addFirst calls give
		// them back in their original order.
		if (stack != null && !stack.isEmpty())
			return (PdfObject)stack.removeFirst();

		int c = skipWhiteSpace(reader);
		if (c < 0)
			return new EndOfContent();
		// The first byte was only peeked, so it is consumed here; each case below then reads from
		// the byte after it.
		reader.read();
		switch (c) {
		case '(':
			return readLiteralString(reader);
		case '/':
			return new PdfName(readName(reader));
		case '[': case ']': case '{': case '}':
			return new Operator(String.valueOf((char)c));
		case '<':
			// One '<' opens a hex string and two open a dictionary; in the same way '>>' closes
			// one, while a lone '>' becomes an Operator.
			if (reader.peek() == '<') {
				reader.read();
				return new Operator("<<"); //$NON-NLS-1$
			}
			return readHexString(reader);
		case '>':
			if (reader.peek() == '>') {
				reader.read();
				return new Operator(">>"); //$NON-NLS-1$
			}
			return new Operator(">"); //$NON-NLS-1$
		case ')':
			return new Operator(")"); //$NON-NLS-1$
		}

		StringBuffer sb = new StringBuffer().append((char)c);
		// Regular (class 0) bytes are gathered until white space, a delimiter or the end of input,
		// so "12/Name" yields "12" and leaves '/' for the next call.
		while (reader.peek() >= 0 && CharClasses.classes[reader.peek()] == 0)
			sb.append((char)reader.read());
		String token = sb.toString();
		if (token.equals("true") || token.equals("false")) //$NON-NLS-1$ //$NON-NLS-2$
			return new PdfBoolean(token.equals("true")); //$NON-NLS-1$
		if (token.equals("null")) //$NON-NLS-1$
			return new PdfNull();
		PdfObject number = toNumber(token);
		// Any other word, such as "obj", "R" or "endstream", becomes an Operator carrying its
		// text.
		return number != null ? number : new Operator(token);
	}

	/**
	 * The next token, as readToken.
	 */
	public static PdfObject parse(TokenReader reader, LinkedList stack) throws PdfException {
		return readToken(reader, stack);
	}

	/**
	 * A whole object: arrays, dictionaries and "num gen R" references are built, and a
	 * dictionary followed by "stream" becomes a PdfStream holding the raw data.
	 */
	public static PdfObject readObject(TokenReader reader, XRefTable table) throws PdfException {
		LinkedList stack = new LinkedList();
		PdfObject obj = readValue(reader, table, stack);
		if (obj instanceof PdfDictionary) {
			// One more token is read to look for "stream"; anything else, such as "endobj", stays
			// on this local list and is dropped with it.
			PdfObject next = readToken(reader, stack);
			if (next.isKeyword("stream")) //$NON-NLS-1$
				return readStream(reader, table, (PdfDictionary)obj);
		}
		return obj;
	}

	/**
	 * Reads "num gen obj" and the object after it; null when the header is not there.
	 */
	public static PdfObject readIndirectObject(TokenReader reader, XRefTable table) throws PdfException {
		LinkedList stack = new LinkedList();
		// The chain stops at the first token that does not fit; the header's numbers only serve to
		// recognise it and are not kept.
		if (readToken(reader, stack) instanceof PdfNumber && readToken(reader, stack) instanceof PdfNumber
				&& readToken(reader, stack).isKeyword("obj")) //$NON-NLS-1$
			return readObject(reader, table);
		return null;
	}

	private static PdfObject readValue(TokenReader reader, XRefTable table, LinkedList stack) throws PdfException {
		PdfObject token = readToken(reader, stack);
		// Items are parsed recursively until ']' or the end of input; nested arrays and
		// dictionaries come back through the same call.
		if (token.isKeyword("[")) { //$NON-NLS-1$
			PdfArray array = new PdfArray();
			while (true) {
				PdfObject item = readValue(reader, table, stack);
				if (item.isKeyword("]") || item instanceof EndOfContent) //$NON-NLS-1$
					return array;
				array.add(item);
			}
		}
		if (token.isKeyword("<<")) { //$NON-NLS-1$
			PdfDictionary dict = new PdfDictionary();
			while (true) {
				// A key that is not a name, which includes the ">>" Operator, ends the dictionary;
				// a value of ">>" also ends it, and the pending key is dropped.
				PdfObject key = readValue(reader, table, stack);
				if (!(key instanceof PdfName))
					return dict;
				PdfObject value = readValue(reader, table, stack);
				if (value.isKeyword(">>") || value instanceof EndOfContent) //$NON-NLS-1$
					return dict;
				dict.put(((PdfName)key).getName(), value);
			}
		}
		// An integer may start a "num gen R" reference, so two more tokens are read ahead; "5 0 R"
		// builds a PdfObjectRef to object 5, generation 0.
		if (token instanceof PdfNumber && !(token instanceof PdfReal)) {
			PdfObject gen = readToken(reader, stack);
			if (gen instanceof PdfNumber && !(gen instanceof PdfReal)) {
				PdfObject r = readToken(reader, stack);
				if (r.isKeyword("R")) //$NON-NLS-1$
					return new PdfObjectRef(table, token.intValue(), gen.intValue());
				// Without R, r and then gen go to the front of the list, giving the order gen, r;
				// "[1 2 3]" therefore still returns 1, 2 and 3 in turn.
				stack.addFirst(r);
			}
			stack.addFirst(gen);
		}
		return token;
	}

	/**
	 * Takes Length bytes after the end of line that follows "stream" when "endstream" comes next;
	 * otherwise the data runs up to "endstream".
	 */
	private static PdfStream readStream(TokenReader reader, XRefTable table, PdfDictionary dict) throws PdfException {
		// The line end after "stream" may be CRLF, LF or a lone CR; one of each is skipped so that
		// start points at the first data byte.
		if (reader.peek() == '\r')
			reader.read();
		if (reader.peek() == '\n')
			reader.read();
		long start = reader.getPosition();

		int length = -1;
		PdfObject len = dict.getDirect("Length"); //$NON-NLS-1$
		// An indirect Length is resolved through the table; a failure counts as no Length, which
		// sends the parser to the "endstream" search.
		try {
			if (len instanceof PdfObjectRef && table != null)
				len = table.getObject((PdfObjectRef)len);
		} catch (PdfException e) {
			len = null;
		}
		if (len instanceof PdfNumber)
			length = len.intValue();

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		boolean found = false;
		if (length >= 0) {
			// Up to Length bytes are copied, fewer when the source ends first; the count is
			// trusted only when "endstream" follows after optional white space.
			for (int i = 0; i < length && reader.peek() >= 0; i++)
				data.write(reader.read());
			found = readToken(reader, null).isKeyword("endstream"); //$NON-NLS-1$
		}
		// The fallback rereads from start, byte by byte, until the text "endstream" is matched or
		// the source ends.
		if (!found) {
			reader.seek(start);
			data.reset();
			byte[] end = "endstream".getBytes(); //$NON-NLS-1$
			int matched = 0;
			int c;
			while ((c = reader.read()) >= 0) {
				data.write(c);
				// After a mismatch the match starts again at 1 when the byte is 'e', otherwise at
				// 0.
				matched = c == end[matched] ? matched + 1 : (c == end[0] ? 1 : 0);
				if (matched == end.length)
					break;
			}
			byte[] b = data.toByteArray();
			// The keyword is cut off, then one LF and one CR before it, so "abc\r\nendstream"
			// keeps "abc"; without the keyword everything up to the end is kept.
			int n = b.length - (matched == end.length ? end.length : 0);
			if (n > 0 && b[n - 1] == '\n')
				n--;
			if (n > 0 && b[n - 1] == '\r')
				n--;
			data.reset();
			data.write(b, 0, n);
		}

		PdfStream stream = new PdfStream(dict);
		stream.setRawData(data.toByteArray());
		return stream;
	}

	/**
	 * Comments run from '%' to the end of the line and count as white space, and the line end is
	 * consumed on the next pass. The return value is the next byte, still unread, or a negative
	 * value at the end.
	 */
	private static int skipWhiteSpace(TokenReader reader) {
		int c;
		while ((c = reader.peek()) >= 0) {
			if (c == '%') {
				while ((c = reader.peek()) >= 0 && c != '\r' && c != '\n')
					reader.read();
			} else if (CharClasses.classes[c] == 1) {
				reader.read();
			} else
				break;
		}
		return c;
	}

	private static PdfObject toNumber(String token) {
		char c = token.charAt(0);
		// Only a leading digit, sign or dot makes a number candidate, so a word like "obj" returns
		// null at once.
		if (!(c >= '0' && c <= '9' || c == '-' || c == '+' || c == '.'))
			return null;
		try {
			// A dot makes a PdfReal ("-.5" gives -0.5); otherwise a leading '+' is stripped before
			// Long.parseLong.
			if (token.indexOf('.') >= 0)
				return new PdfReal(Double.parseDouble(token));
			long value = Long.parseLong(token.startsWith("+") ? token.substring(1) : token); //$NON-NLS-1$
			// Values that fit an int become PdfNumber, and larger ones such as 3000000000 become
			// PdfLong.
			return value == (int)value ? new PdfNumber((int)value) : new PdfLong(value);
		} catch (NumberFormatException e) {
			// Unparseable tokens with a '-' after the first character, such as "1-2", become
			// PdfReal 0; others, like a lone "-", return null and end up as Operators.
			return token.length() > 1 && token.lastIndexOf('-') > 0 ? new PdfReal(0) : null;
		}
	}

	private static String readName(TokenReader reader) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		while (reader.peek() >= 0 && CharClasses.classes[reader.peek()] == 0) {
			int c = reader.read();
			// '#' and two hex digits stand for one byte, so "/A#20B" reads as "A B"; one hex digit
			// gives that digit's value, and none keeps the '#'.
			if (c == '#') {
				int h = Character.digit((char)reader.peek(), 16);
				if (h >= 0) {
					reader.read();
					int l = Character.digit((char)reader.peek(), 16);
					if (l >= 0) {
						reader.read();
						c = h * 16 + l;
					} else
						c = h;
				}
			}
			b.write(c);
		}
		try {
			return b.toString("UTF-8"); //$NON-NLS-1$
		} catch (java.io.UnsupportedEncodingException e) {
			return b.toString();
		}
	}

	private static PdfString readLiteralString(TokenReader reader) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// depth counts open parentheses, so balanced unescaped pairs inside the string stay as
		// data and only the matching ')' ends it.
		int depth = 1;
		int c;
		while ((c = reader.read()) >= 0) {
			if (c == ')' && --depth == 0)
				break;
			if (c == '(')
				depth++;
			// A raw CR or CRLF is stored as a single LF.
			if (c == '\r') {
				if (reader.peek() == '\n')
					reader.read();
				c = '\n';
			} else if (c == '\\') {
				// The byte after a backslash is one of the letter escapes, a line continuation
				// that stores nothing, up to three octal digits masked to one byte (\101 gives
				// 65), or any other byte stored as itself. Escaped parentheses leave depth alone
				// because depth was tested on the backslash.
				c = reader.read();
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case '\r':
					if (reader.peek() == '\n')
						reader.read();
					continue;
				case '\n':
					continue;
				default:
					if (c >= '0' && c <= '7') {
						int v = c - '0';
						for (int i = 0; i < 2 && reader.peek() >= '0' && reader.peek() <= '7'; i++)
							v = v * 8 + reader.read() - '0';
						c = v & 0xFF;
					}
				}
				// A backslash at the end of input ends the string.
				if (c < 0)
					break;
			}
			b.write(c);
		}
		return new PdfString(b.toByteArray(), 0);
	}

	private static PdfString readHexString(TokenReader reader) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int high = -1;
		int c;
		// White space and other non-hex bytes inside the brackets are skipped; the string ends at
		// '>' or at the end of input.
		while ((c = reader.read()) >= 0 && c != '>') {
			int d = Character.digit((char)c, 16);
			if (d < 0)
				continue;
			if (high < 0)
				high = d;
			else {
				b.write(high * 16 + d);
				high = -1;
			}
		}
		// With an odd digit count the last digit is padded with 0, so "<ABC>" gives the bytes 0xAB
		// and 0xC0.
		if (high >= 0)
			b.write(high * 16);
		return new PdfString(b.toByteArray(), 1);
	}
}
