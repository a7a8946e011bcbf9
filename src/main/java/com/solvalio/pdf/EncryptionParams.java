/*
 * Holds a password and, optionally, a security handler name, both fixed at construction. Callers
 * pass the password alone when opening, and Decryptor.getEncryptionParams fills in both to report
 * what opened a document.
 */
package com.solvalio.pdf;

/**
 * The password to open an encrypted document with. A Decryptor also reports the name of its
 * security handler through one.
 */
public class EncryptionParams {
	private String password;
	private String filterName;

	public EncryptionParams(String password) {
		this.password = password;
	}

	/**
	 * The password with the /Filter name of the security handler, such as "Standard".
	 */
	public EncryptionParams(String password, String filterName) {
		this.password = password;
		this.filterName = filterName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The security handler's name; null for parameters made by a caller.
	 */
	public String getFilterName() {
		return filterName;
	}
}
