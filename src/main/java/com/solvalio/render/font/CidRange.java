/*
 * A code range mapped to consecutive values; contains includes both ends, and map adds the code's
 * distance from start to cid, so start itself maps to cid.
 */
package com.solvalio.render.font;

/**
 * A CMap range mapping the codes start..end to consecutive values from cid.
 */
public class CidRange {
	long start;
	long end;
	int cid;

	public CidRange(long start, long end, int cid) {
		this.start = start;
		this.end = end;
		this.cid = cid;
	}

	/**
	 * Orders by start code.
	 */
	public int compareTo(CidRange other) {
		return start < other.start ? -1 : start > other.start ? 1 : 0;
	}

	public boolean contains(long code) {
		return code >= start && code <= end;
	}

	/**
	 * The value for a code in the range.
	 */
	public long map(char c) {
		return cid + (c - start);
	}
}
