package com.solvalio.forms.acro;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.signature.SignatureDigest;

import java.io.IOException;

/**
 * A signature field (FT Sig); it is signed when V holds a signature dictionary.
 */
public class SignatureField extends FormField {
	SignatureField(AcroForm owner, FormField parent, PdfDictionary dict) {
		super(owner, parent, dict);
	}

	public boolean isSigned() {
		return dict.getDirect("V") != null; //$NON-NLS-1$
	}

	/**
	 * The digest over the signed byte ranges of this field's signature.
	 */
	public SignatureDigest getSignatureHandler() throws IOException {
		PdfObject v = dict.getDirect("V"); //$NON-NLS-1$
		try {
			if (v instanceof PdfObjectRef)
				v = ((PdfObjectRef)v).resolve();
		} catch (PdfException e) {
			throw new IOException(e.getMessage());
		}
		return new SignatureDigest(v instanceof PdfDictionary ? (PdfDictionary)v : new PdfDictionary());
	}
}
