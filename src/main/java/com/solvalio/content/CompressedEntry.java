/*
 * Resolves an object packed in an object stream through the shared ObjectStreamHolder, which
 * parses it from the decoded stream. The result is cached in the inherited field and tagged with
 * its reference.
 */
package com.solvalio.content;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.objects.PdfContainer;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;

/**
 * An object stored in an object stream; the stream as a whole is decrypted, not the object.
 */
public class CompressedEntry extends XRefEntry {
	private ObjectStreamHolder holder;

	public CompressedEntry(ObjectStreamHolder holder, PdfObjectRef ref) {
		this.holder = holder;
	}

	public PdfObject getObject(XRefTable table, Decryptor decrypter, PdfObjectRef ref) throws PdfException {
		// A null from the holder leaves the cache empty, so the lookup is tried again on the next
		// call.
		if (object == null) {
			object = holder.getObject(ref.getObjectNumber());
			if (object instanceof PdfContainer)
				((PdfContainer)object).setReference(ref);
		}
		return object;
	}
}
