package com.solvalio.pdf.signature;

import com.solvalio.pdf.objects.PdfDictionary;

import java.io.IOException;

/**
 * The digest of the byte ranges one signature covers, fed chunk by chunk from the file.
 * Signatures are not verified yet: the chunks are not digested.
 */
public class SignatureDigest {
	private PdfDictionary signature;

	public SignatureDigest(PdfDictionary signature) {
		this.signature = signature;
	}

	/**
	 * The signature dictionary (the field's V).
	 */
	public PdfDictionary getSignatureData() {
		return signature;
	}

	public void prepare() throws IOException {
	}

	/**
	 * buf holds len bytes of the file starting at offset pos.
	 */
	public void update(byte[] buf, int pos, int len) throws IOException {
	}

	public void finish() throws IOException {
	}
}
