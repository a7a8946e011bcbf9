/*
 * Base for values that can live as indirect objects: they carry the reference they are stored
 * under, null while direct, and an encrypted flag, true by default, that the array and dictionary
 * writers check before passing on the decryptor.
 */
package com.solvalio.pdf.objects;

/**
 * An array, dictionary or proxy: an object that may be stored indirectly and remembers its own
 * reference.
 */
public abstract class PdfContainer extends PdfObject {
	protected PdfObjectRef reference;
	protected boolean encrypted = true;

	public void setReference(PdfObjectRef reference) {
		this.reference = reference;
	}

	public PdfObjectRef getRef() {
		return reference;
	}

	/**
	 * False for objects whose strings are never encrypted, such as the Encrypt dictionary.
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
