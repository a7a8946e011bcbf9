/*
 * Maps object references to the objects built from them in a Hashtable, so an object read once can
 * be looked up again by its reference.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.objects.PdfObjectRef;

import java.util.Hashtable;

/**
 * Objects built from PDF objects, by the reference they were read from.
 */
public class ObjectCache {
	private Hashtable objects = new Hashtable();

	/**
	 * The object stored for ref; null when there is none or ref is null.
	 */
	public Object get(PdfObjectRef ref) {
		return ref == null ? null : objects.get(ref);
	}

	public void put(PdfObjectRef ref, Object value) {
		// Hashtable rejects null keys and values, so put needs both non-null, while get checks for
		// a null ref itself.
		objects.put(ref, value);
	}
}
