package com.solvalio.render;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.core.ObjectRegistry;

/**
 * The optional content group or membership dictionary that controls a piece of content.
 */
public class OptionalContent {
	private PdfDictionary dictionary;
	private ObjectRegistry config;

	public OptionalContent(PdfDictionary dictionary, ObjectRegistry config) {
		this.dictionary = dictionary;
		this.config = config;
	}

	/**
	 * Whether the content is drawn. Every group is on until the document's configuration is read
	 * for rendering.
	 */
	public boolean isOn() {
		return true;
	}
}
