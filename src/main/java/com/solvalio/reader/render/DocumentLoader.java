/*
 * Opens the PDF in the stream with the given parameters and returns only its document information.
 */
package com.solvalio.reader.render;

import com.solvalio.core.OpenParameters;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.writer.DocumentInfo;

import java.io.InputStream;

/**
 * Reads what is needed about a document without keeping it open.
 */
public class DocumentLoader {
	/**
	 * The document information of the PDF in the stream.
	 */
	public static DocumentInfo load(InputStream source, OpenParameters params) throws PdfException {
		// The result of getInfo is cast to DocumentInfo, so any other type ends in a
		// ClassCastException.
		return (DocumentInfo)new PdfDocument(source, params).getInfo();
	}
}
