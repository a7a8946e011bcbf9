package com.solvalio.jbig2.decoder;

import com.solvalio.jbig2.error.Jbig2Exception;

import java.util.Vector;

/**
 * Decodes JBIG2 data as a PDF stream embeds it. The decoding itself is to be handed on to
 * org.apache.pdfbox:jbig2-imageio; until then every call fails.
 */
public class Jbig2Decoder {

	/**
	 * The decoded pages (Jbig2Page), in order. globals, the JBIG2Globals segments, may be null;
	 * embedded is true for data without a JBIG2 file header.
	 */
	public static Vector decode(byte[] globals, byte[] data, boolean embedded) throws Jbig2Exception {
		throw new Jbig2Exception("JBIG2 decoding is not available."); //$NON-NLS-1$
	}
}
