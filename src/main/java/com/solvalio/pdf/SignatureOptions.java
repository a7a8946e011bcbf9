/*
 * Defines the abstract signer contract. A subclass implements sign to turn the file's content
 * stream into a DER signature, and getSignatureInfo returns the same instance rather than a
 * separate holder.
 */
package com.solvalio.pdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * What a signature applied on the next save is made with: the signer, which turns the signed
 * bytes of the file into a detached PKCS#7 (CMS) signature with its own key and certificate.
 */
public abstract class SignatureOptions {
	/**
	 * The signature over content, the bytes of the file but the signature value, DER encoded;
	 * at most SignatureDictionary.SIGNATURE_SIZE bytes.
	 */
	public abstract byte[] sign(InputStream content) throws IOException;

	/**
	 * The signer these options hold: the options themselves.
	 */
	public SignatureOptions getSignatureInfo() {
		return this;
	}
}
