/*
 * Models a signature field whose signed state is read from the V entry. It also builds, once per
 * field, the digest object from the signature dictionary that V points to.
 */
package com.solvalio.forms.acro;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.forms.acro.SignatureHandler;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.signature.SignatureDigest;

import java.io.IOException;

/**
 * A signature field (FT Sig); it is signed when V holds a signature dictionary.
 */
public class SignatureField extends FormField implements SignatureHandler {
	/**
	 * Built on the first getSignatureHandler call and reused after that, so later changes to V do
	 * not replace it.
	 */
	private SignatureDigest digest;

	SignatureField(AcroForm owner, FormField parent, PdfDictionary dict) {
		super(owner, parent, dict);
	}

	/**
	 * The signature a save is writing for this field becomes its value.
	 */
	public void setReferences(PdfObjectRef signatureRef, PdfObjectRef referenceRef) {
		dict.put("V", signatureRef); //$NON-NLS-1$
	}

	public boolean isSigned() {
		return dict.getDirect("V") != null; //$NON-NLS-1$
	}

	/**
	 * The digest over the signed byte ranges of this field's signature, one for the field;
	 * AcroForm.fillSignatures feeds it.
	 */
	public SignatureDigest getSignatureHandler() throws IOException {
		if (digest != null)
			return digest;
		PdfObject v = dict.getDirect("V"); //$NON-NLS-1$
		try {
			if (v instanceof PdfObjectRef)
				v = ((PdfObjectRef)v).resolve();
		} catch (PdfException e) {
			throw new IOException(e.getMessage());
		}
		// A missing V, or one that is not a dictionary after a reference is resolved, gets an
		// empty dictionary, so a digest is always returned.
		digest = new SignatureDigest(v instanceof PdfDictionary ? (PdfDictionary)v : new PdfDictionary());
		return digest;
	}
}
