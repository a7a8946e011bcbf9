package com.solvalio.pdf;

/**
 * The signer a PdfSecure caller passes to sign a document on its next save.
 */
public abstract class SignatureHandler extends SignatureOptions {
}
