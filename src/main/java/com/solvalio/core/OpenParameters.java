/*
 * Adds nothing to EncryptionParams; the password goes unchanged to its constructor.
 */
package com.solvalio.core;

import com.solvalio.pdf.EncryptionParams;

/**
 * The open (password) parameters under the name the extractor products' signatures use.
 */
public class OpenParameters extends EncryptionParams {
	public OpenParameters(String password) {
		super(password);
	}
}
