/*
 * Holds one optional content group as its dictionary reference, name and on/off state. It serves
 * both as the group a renderer checks with isOn and as the value written for an OC entry.
 */
package com.solvalio.pdf.util;

import com.solvalio.core.OptionalContentSource;
import com.solvalio.pdf.OptionalGroup;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;

/**
 * An optional content group (layer) of a document, known by the reference of its OCG dictionary.
 */
public class OptionalContentGroup implements OptionalGroup, OptionalContentSource {
	private PdfObjectRef ref;
	private String name;
	private int state;

	/**
	 * state 0 is off, any other value on.
	 */
	public OptionalContentGroup(PdfObjectRef ref, String name, int state) {
		this.ref = ref;
		this.name = name;
		this.state = state;
	}

	public PdfObjectRef getRef() {
		return ref;
	}

	public boolean isOn() {
		// Any nonzero state, such as 1 or -1, counts as on.
		return state != 0;
	}

	/**
	 * The value for an OC entry: the reference of the group dictionary, so the content names the
	 * same dictionary that OCProperties lists.
	 */
	public PdfObject getDictionary() {
		return ref;
	}
}
