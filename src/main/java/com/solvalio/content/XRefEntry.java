/*
 * Base of the cross-reference entries. Subclasses resolve the object into the shared protected
 * field, which also marks it as loaded; load is a dry run of that resolution.
 */
package com.solvalio.content;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;

/**
 * Where the reader finds one object: at a file offset, inside an object stream, or in memory.
 */
public abstract class XRefEntry {
	protected PdfObject object;

	/**
	 * The object, read and decrypted on first use and the same instance after that.
	 */
	public abstract PdfObject getObject(XRefTable table, Decryptor decrypter, PdfObjectRef ref) throws PdfException;

	/**
	 * Checks that the object can be read; throws PdfException when it cannot.
	 */
	public void load(XRefTable table, PdfObjectRef ref) throws PdfException {
		if (getObject(table, null, ref) == null)
			throw new PdfException("Missing object: " + ref); //$NON-NLS-1$
		// The check reads without decrypting, so that copy is thrown away and the next getObject
		// reads the object again with the decrypter.
		object = null;
	}

	/**
	 * True once the object is in memory, where it may have been changed.
	 */
	public boolean isLoaded() {
		return object != null;
	}
}
