/*
 * Wraps an object built in memory and hands it back unchanged, with no reading or decryption.
 */
package com.solvalio.content;

import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;

/**
 * An object added or replaced in memory.
 */
public class DirectEntry extends XRefEntry {
	public DirectEntry(PdfObject object) {
		this.object = object;
	}

	public PdfObject getObject(XRefTable table, Decryptor decrypter, PdfObjectRef ref) {
		return object;
	}

	/**
	 * Left empty because the base load clears the cached object after checking it, which would
	 * discard this in-memory object.
	 */
	public void load(XRefTable table, PdfObjectRef ref) {
	}
}
