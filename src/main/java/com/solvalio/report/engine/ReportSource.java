/*
 * Groups what a report needs from a document; ReportGenerator reads only the version and the page
 * list, which must hold ReportPage objects because each entry is cast to one.
 */
package com.solvalio.report.engine;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.objects.PdfDictionary;

import java.util.Vector;

/**
 * The document a report is made of: trailer, catalog, version and its pages (ReportPage).
 */
public class ReportSource {
	private PdfDocument document;
	private PdfDictionary trailer;
	private PdfDictionary catalog;
	private String version;
	/**
	 * Kept as passed in, not copied, so changes the caller makes to the list later show up in
	 * reports.
	 */
	private Vector pages;

	public ReportSource(PdfDocument document, PdfDictionary trailer, PdfDictionary catalog, String version, Vector pages) {
		this.document = document;
		this.trailer = trailer;
		this.catalog = catalog;
		this.version = version;
		this.pages = pages;
	}

	String getVersion() {
		return version;
	}

	Vector getPages() {
		return pages;
	}
}
