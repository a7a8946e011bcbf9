/*
 * A reference that needs no table: resolve hands back the held dictionary directly.
 */
package com.solvalio.pdf.objects;

/**
 * A reference to a dictionary that has no object number yet, such as a page copied from
 * another document; it resolves to that dictionary.
 */
public class PdfPlaceholder extends PdfObjectRef {
	private PdfDictionary target;

	public PdfPlaceholder(PdfDictionary target) {
		// It carries no table and object number -1; only the overridden resolve reaches the
		// dictionary.
		super(null, -1, 0);
		this.target = target;
	}

	public PdfObject resolve() {
		return target;
	}
}
