/*
 * A PdfPrintException subtype for operations the permissions forbid, carrying a message.
 */
package com.solvalio.pdf;

/**
 * Thrown when the document's permissions forbid an operation.
 */
public class PermissionException extends PdfPrintException {
	public PermissionException(String message) {
		super(message);
	}
}
