package com.solvalio.document.signing;

import com.solvalio.core.util.DateUtil;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.SignatureHandler;
import com.solvalio.pdf.SignatureOptions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;

import java.util.Date;

/**
 * The signature dictionary (Type Sig) a save writes for a pending signature: a detached PKCS#7
 * signature made by the handler of the options, signed now.
 */
public class SignatureDictionary extends PdfDictionary {
	public SignatureDictionary(SignatureOptions options) {
		put("Type", new PdfName("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Filter", new PdfName("Adobe.PPKLite")); //$NON-NLS-1$ //$NON-NLS-2$
		put("SubFilter", new PdfName("adbe.pkcs7.detached")); //$NON-NLS-1$ //$NON-NLS-2$
		put("M", DateUtil.fromDate(new Date())); //$NON-NLS-1$
	}

	/**
	 * The signature reference dictionary for a signature that certifies the document with the
	 * DocMDP transform parameters, listed under Reference here; null for an approval signature
	 * (no parameters).
	 */
	public PdfDictionary buildReference(PdfDocument document, SignatureHandler field, SignatureHandler signer, PdfDictionary transformParams) {
		if (transformParams == null) {
			return null;
		}
		PdfDictionary reference = new PdfDictionary();
		reference.put("Type", new PdfName("SigRef")); //$NON-NLS-1$ //$NON-NLS-2$
		reference.put("TransformMethod", new PdfName("DocMDP")); //$NON-NLS-1$ //$NON-NLS-2$
		reference.put("TransformParams", transformParams); //$NON-NLS-1$
		PdfArray references = new PdfArray();
		references.add(reference);
		put("Reference", references); //$NON-NLS-1$
		return reference;
	}
}
