/*
 * Recovers objects by text search. The whole file is decoded as ISO-8859-1, so string indexes
 * equal byte offsets, and regular expressions find object headers, trailers and xref keywords.
 * Trailer dictionaries are parsed through the given reader. startXref ends at the last classic
 * xref table or the last xref stream object, whichever comes later.
 */
package com.solvalio.content;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rebuilds the cross-reference table of a file whose xref is damaged or missing, from the
 * "num gen obj" headers, trailers and xref streams found in its bytes. A later header for the
 * same object replaces an earlier one, as an incremental update would.
 */
public class XRefScanner {
	/**
	 * The look-behind stops a header matching inside a longer number, such as "12 0 obj" within
	 * "112 0 obj".
	 */
	private static final Pattern OBJECT = Pattern.compile("(?<![0-9])(\\d{1,10})\\s+(\\d{1,5})\\s+obj\\b"); //$NON-NLS-1$
	private static final Pattern TRAILER = Pattern.compile("trailer\\s*<<"); //$NON-NLS-1$
	private static final Pattern XREF_STREAM = Pattern.compile("/Type\\s*/XRef\\b"); //$NON-NLS-1$
	/**
	 * The look-behind rejects "startxref", whose "xref" follows a letter.
	 */
	private static final Pattern XREF = Pattern.compile("(?<![a-z])xref\\s"); //$NON-NLS-1$

	public ScanResult scan(XRefTable table, OffsetReader reader) throws IOException, PdfException {
		byte[] bytes = new byte[(int)table.getSource().length()];
		table.getSource().read(0, bytes, 0, bytes.length);
		String text = new String(bytes, "ISO-8859-1"); //$NON-NLS-1$
		ScanResult result = new ScanResult();

		Matcher m = OBJECT.matcher(text);
		long lastObject = -1;
		Matcher xs = XREF_STREAM.matcher(text);
		int nextXrefStream = xs.find() ? xs.start() : -1;
		while (m.find()) {
			// An /XRef type seen before this header belongs to the previous object; with headers
			// at 100 and 500 and /XRef at 520, the offset after the loop is 500.
			while (nextXrefStream >= 0 && nextXrefStream < m.start()) {
				result.xrefStreamOffset = lastObject;
				nextXrefStream = xs.find() ? xs.start() : -1;
			}
			int num = Integer.parseInt(m.group(1));
			result.entries.put(new PdfObjectRef(table, num, Integer.parseInt(m.group(2))), new InUseEntry(m.start()));
			result.maxObjectNumber = Math.max(result.maxObjectNumber, num);
			lastObject = m.start();
		}
		if (nextXrefStream >= 0)
			result.xrefStreamOffset = lastObject;

		m = TRAILER.matcher(text);
		while (m.find()) {
			reader.seek(m.start() + "trailer".length()); //$NON-NLS-1$
			PdfObject obj = ObjectParser.readObject(reader, table);
			// A new trailer replaces the kept one unless it lacks Root while the kept one has it,
			// so the last trailer with a Root wins.
			if (obj instanceof PdfDictionary && (result.trailer == null || ((PdfDictionary)obj).getDirect("Root") != null //$NON-NLS-1$
					|| result.trailer.getDirect("Root") == null)) //$NON-NLS-1$
				result.trailer = (PdfDictionary)obj;
		}

		m = XREF.matcher(text);
		while (m.find())
			result.startXref = m.start();
		if (result.xrefStreamOffset > result.startXref)
			result.startXref = result.xrefStreamOffset;
		return result;
	}
}
