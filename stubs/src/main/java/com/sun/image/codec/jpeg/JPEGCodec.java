/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JPEG codec of JDK 6 that later JDKs
 * removed. Own code over javax.imageio; only the members this project calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates JPEG encoders and decoders.
 */
public class JPEGCodec {
	private JPEGCodec() {
	}

	public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
		return new JPEGImageDecoder(in);
	}

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}

	/**
	 * Quality 0.75 and no density: the codec's defaults.
	 */
	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		// The image argument is ignored here, while the JDK 6 codec set the param's colour type
		// from it.
		return new JPEGEncodeParam();
	}
}
