/*
 * Wraps an embedded file's name, fixed at construction, as its only identity.
 */
package com.solvalio.pdf;

/**
 * A file embedded in a document, known by its name in the EmbeddedFiles name tree.
 */
public class EmbeddedFile {
	private String name;

	public EmbeddedFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
