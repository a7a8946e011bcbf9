package com.solvalio.core;

/**
 * A part of a page selected by the user.
 */
public interface Selection {
	/**
	 * The selected text.
	 */
	String getText();
}
