/*
 * Reads an object lazily from its file offset. getObject parses "num gen obj" there with
 * ObjectParser and decrypts the result with the reference's number and generation. It then
 * attaches the reference to containers and caches the object in the inherited field.
 */
package com.solvalio.content;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.objects.PdfContainer;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;

/**
 * An object stored at a byte offset of the file.
 */
public class InUseEntry extends XRefEntry {
	private long offset;

	public InUseEntry(long offset) {
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * Cross-reference streams are never encrypted, so they are not decrypted.
	 */
	public PdfObject getObject(XRefTable table, Decryptor decrypter, PdfObjectRef ref) throws PdfException {
		if (object == null) {
			PdfObject obj = ObjectParser.readIndirectObject(new OffsetReader(table.getSource(), offset), table);
			// A missing "num gen obj" header at the offset makes readIndirectObject return null,
			// which is reported with the offset and the reference.
			if (obj == null)
				throw new PdfException("Invalid object at offset " + offset + ": " + ref); //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject type = obj instanceof PdfStream ? ((PdfStream)obj).get("Type") : null; //$NON-NLS-1$
			if (decrypter != null && !(type != null && type.isName("XRef"))) //$NON-NLS-1$
				obj.decrypt(decrypter, ref.getObjectNumber(), ref.getGeneration());
			if (obj instanceof PdfContainer)
				((PdfContainer)obj).setReference(ref);
			object = obj;
		}
		return object;
	}
}
