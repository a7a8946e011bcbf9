/*
 * Sends recovered errors straight to the LicenseValidator logs or, while a capture is active on
 * the current thread, into a list kept for that thread. endCapture clears that list and reports it
 * once under a single message.
 */
package com.solvalio.core.log;

import com.solvalio.license.LicenseValidator;

import java.util.Vector;

/**
 * Logs errors that rendering recovers from. Between beginCapture and endCapture the errors of
 * the current thread are gathered and reported once.
 */
public class Logger {
	private static final ThreadLocal capture = new ThreadLocal();

	public static void logError(Throwable error, String message) {
		// A capture is active only between beginCapture and endCapture on this thread; during a
		// capture the per-error message is dropped and only the error is kept.
		Vector errors = (Vector)capture.get();
		if (errors != null) {
			errors.add(error);
		} else {
			LicenseValidator.debugLog(new StringBuffer(message).append(error).toString());
			LicenseValidator.logError(error);
		}
	}

	public static void beginCapture() {
		capture.set(new Vector());
	}

	/**
	 * Ends the capture; logs message and the gathered errors when there were any.
	 */
	public static void endCapture(String message) {
		Vector errors = (Vector)capture.get();
		capture.set(null);
		if (errors == null || errors.isEmpty())
			return;
		LicenseValidator.debugLog(new StringBuffer(message).append(" (").append(errors.size()).append(" errors)").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < errors.size(); i++)
			LicenseValidator.logError((Throwable)errors.get(i));
	}
}
