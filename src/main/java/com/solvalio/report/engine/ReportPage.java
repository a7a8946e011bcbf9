/*
 * Holds a page dictionary with the resources used to look up its named fonts and XObjects; the
 * getters are package-private, so only the report engine reads them.
 */
package com.solvalio.report.engine;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.Resources;

/**
 * A page as a report sees it: its dictionary and resources.
 */
public class ReportPage {
	private PdfDictionary pageDictionary;
	private Resources resources;

	public ReportPage(PdfDictionary pageDictionary, Resources resources) {
		this.pageDictionary = pageDictionary;
		this.resources = resources;
	}

	PdfDictionary getPageDictionary() {
		return pageDictionary;
	}

	Resources getResources() {
		return resources;
	}
}
