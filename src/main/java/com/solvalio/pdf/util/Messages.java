/*
 * A single table of user messages, reached through bundle and filled once in the private
 * constructor.
 */
package com.solvalio.pdf.util;

import java.util.Hashtable;

/**
 * User-visible messages by key; the key is the English text without its spaces.
 */
public class Messages {
	public static final Messages bundle = new Messages();

	private Hashtable messages = new Hashtable();

	private Messages() {
		messages.put("Nopermissiontoassemblethedocument", "No permission to assemble the document"); //$NON-NLS-1$ //$NON-NLS-2$
		messages.put("Nopermissiontochangethisdocument", "No permission to change this document"); //$NON-NLS-1$ //$NON-NLS-2$
		messages.put("Nopermissiontomodifyannotations", "No permission to modify annotations"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The message for key, or the key itself when there is none.
	 */
	public String get(String key) {
		String message = (String)messages.get(key);
		// A missing key comes back unchanged, e.g. get("Other") returns Other, so an unknown key
		// still shows as text.
		return message == null ? key : message;
	}
}
