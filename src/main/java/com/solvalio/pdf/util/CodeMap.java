/*
 * Maps CMap character codes, held as longs so codes wider than an int fit, to integer values.
 */
package com.solvalio.pdf.util;

import java.util.Hashtable;

/**
 * Character codes of a CMap to the values they map to.
 */
public class CodeMap {
	private Hashtable map = new Hashtable();

	public void put(long code, Integer value) {
		// Hashtable rejects a null value with a NullPointerException, so every stored code must
		// map to a value.
		map.put(new Long(code), value);
	}

	/**
	 * The value code maps to; null when unmapped.
	 */
	public Integer get(long code) {
		return (Integer)map.get(new Long(code));
	}
}
