package com.solvalio.pdf.forms.acro;

import com.solvalio.pdf.objects.PdfObjectRef;

/**
 * Takes part in signing a document on its next save: the signature field being signed.
 */
public interface SignatureHandler {
	/**
	 * Told where the signature dictionary and its reference dictionary (null when there is none)
	 * are stored, before the save writes them.
	 */
	void setReferences(PdfObjectRef signatureRef, PdfObjectRef referenceRef);
}
