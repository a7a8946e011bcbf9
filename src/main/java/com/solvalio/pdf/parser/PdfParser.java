/*
 * Reads a stream of PDF syntax through a cross-reference table and returns that table's trailer.
 */
package com.solvalio.pdf.parser;

import com.solvalio.content.XRefTable;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.io.DataSource;
import com.solvalio.pdf.objects.PdfDictionary;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole PDF-syntax file, such as FDF, and gives its trailer.
 */
public class PdfParser {
	private InputStream in;

	public PdfParser(InputStream in) {
		this.in = in;
	}

	/**
	 * The trailer, or null when the file has none.
	 */
	public PdfDictionary parse() throws IOException, PdfException {
		// The whole input is handed to a new cross-reference table; the trailer is all that is
		// kept.
		return new XRefTable(new DataSource(in), null).getTrailer();
	}
}
