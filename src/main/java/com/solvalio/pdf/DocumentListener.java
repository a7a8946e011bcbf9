/*
 * Declares the one callback a document calls for each change.
 */
package com.solvalio.pdf;

/**
 * Told of every change to a document it was added to, on the thread that made the change.
 */
public interface DocumentListener {
	void onEvent(DocumentEvent event);
}
