/*
 * Carries one document change to listeners as an event whose source is the document, with an
 * integer type code, the page it concerns and an optional payload. All fields are set once in the
 * constructor and only read afterwards.
 */
package com.solvalio.pdf;

import java.util.EventObject;

/**
 * A change to a document, sent to its listeners. The source is the document. Types: 1 page
 * content changed, 2 optional content group added, 3 page added, 4 page removed, 5 annotations
 * imported or restored, 6 annotations drawn into the content, 7 security or a page's bleed, trim
 * or art box changed, 8 annotation added, 9 annotations removed, 10 annotation removed,
 * 11 outlines merged, 13 page rotated or cropped, 14 embedded file added, 15 embedded file
 * removed.
 */
public class DocumentEvent extends EventObject {
	private int type;
	private int pageIndex;
	private Object data;

	/**
	 * pageIndex is 0-based, or -1 when the change concerns no single page.
	 */
	public DocumentEvent(Object document, int type, int pageIndex) {
		// Leaves data null, which getData reports for types that carry no payload.
		this(document, type, pageIndex, null);
	}

	public DocumentEvent(Object document, int type, int pageIndex, Object data) {
		// EventObject rejects a null document with IllegalArgumentException.
		super(document);
		this.type = type;
		this.pageIndex = pageIndex;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * What the change concerns: an annotation, a Hashtable of page index to annotations, or an
	 * embedded file; null for the other types.
	 */
	public Object getData() {
		return data;
	}
}
