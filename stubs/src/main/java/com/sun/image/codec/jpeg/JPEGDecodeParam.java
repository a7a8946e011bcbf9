/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGDecodeParam, from the JPEG codec of JDK 6 that later
 * JDKs removed. Own code; only the members this project calls.
 */
package com.sun.image.codec.jpeg;

import java.util.Vector;

/**
 * The application marker segments read from a JPEG stream.
 */
public class JPEGDecodeParam {
	private Vector markers = new Vector();

	void addMarker(int marker, byte[] data) {
		markers.add(new Object[] { Integer.valueOf(marker), data });
	}

	/**
	 * The data of every segment with the marker (0xe0 to 0xef), without the length bytes, or null
	 * when there is none.
	 */
	public byte[][] getMarkerData(int marker) {
		Vector found = new Vector();
		for (int i = 0; i < markers.size(); i++) {
			Object[] m = (Object[]) markers.get(i);
			if (((Integer) m[0]).intValue() == marker) {
				found.add(m[1]);
			}
		}
		return found.size() == 0 ? null : (byte[][]) found.toArray(new byte[found.size()][]);
	}
}
