/*
 * Holds one static list shared by every caller; getActive returns the list object itself, so
 * callers add and remove entries on it directly.
 */
package com.solvalio.core.context;

import java.util.Vector;

/**
 * The operations in progress that page text must not be read during.
 */
public class ActiveContexts {
	private static final Vector active = new Vector();

	/**
	 * The registered operations; empty when none.
	 */
	public static Vector getActive() {
		return active;
	}
}
