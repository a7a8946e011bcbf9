/*
 * A checked exception carrying only a message about failed JBIG2 decoding.
 */
package com.solvalio.jbig2.error;

/**
 * A failure to decode JBIG2 data.
 */
public class Jbig2Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public Jbig2Exception(String message) {
		super(message);
	}
}
