/*
 * Edits the catalog dictionary for document-wide changes; clearForm drops the form and the catalog
 * entries tied to it in one call.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Catalog edits that go with document-wide changes.
 */
public final class DocUtil {
	private DocUtil() {
	}

	/**
	 * Removes what only a form gives meaning to once the AcroForm is gone: NeedsRendering (XFA)
	 * and Perms (usage rights and DocMDP signatures, which the flattened fields invalidate).
	 */
	public static void clearForm(PdfDictionary catalog) {
		catalog.remove("AcroForm"); //$NON-NLS-1$
		catalog.remove("NeedsRendering"); //$NON-NLS-1$
		catalog.remove("Perms"); //$NON-NLS-1$
	}
}
