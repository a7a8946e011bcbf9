/*
 * Bundles a page with its resources for drawing; the public constructor sets only the page, so
 * getResources returns null unless a subclass sets the protected field.
 */
package com.solvalio.render.page;

import com.solvalio.document.PdfPage;
import com.solvalio.render.Resources;

/**
 * What content on a page draws with: the page and its resources. Widgets share one per page.
 */
public class PageContext {
	protected PdfPage page;
	protected Resources resources;

	protected PageContext() {
	}

	public PageContext(PdfPage page) {
		this.page = page;
	}

	public Resources getResources() {
		return resources;
	}
}
