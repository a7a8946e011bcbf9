/*
 * Passes a recovered error to LicenseValidator twice: debugLog gets the message with the error's
 * own message appended directly, and logError gets the throwable.
 */
package com.solvalio.pdf.logging;

import com.solvalio.license.LicenseValidator;

/**
 * Reports errors that are recovered from. They are printed only in debug mode (-DDebug=true).
 */
public class ErrorLogger {

	public static void log(Throwable error, String message) {
		LicenseValidator.debugLog(new StringBuffer(message).append(error.getMessage()).toString());
		LicenseValidator.logError(error);
	}
}
