package com.solvalio.pdf;

/**
 * What a signature applied on the next save is made with.
 */
public class SignatureOptions {
	private SignatureHandler handler;

	public SignatureOptions(SignatureHandler handler) {
		this.handler = handler;
	}

	/**
	 * The handler that makes the signature.
	 */
	public SignatureHandler getSignatureInfo() {
		return handler;
	}
}
