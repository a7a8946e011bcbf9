/*
 * A list of ranges searched newest first, so a range added later wins on the codes it shares with
 * an earlier one; with no match the result is null.
 */
package com.solvalio.render.font;

import java.util.Vector;

/**
 * CMap ranges searched by code.
 */
public class CidRangeMap {
	private Vector ranges = new Vector();

	public void add(CidRange range) {
		ranges.addElement(range);
	}

	/**
	 * The last range added that holds the code, or null.
	 */
	public CidRange find(long code) {
		for (int i = ranges.size() - 1; i >= 0; i--) {
			CidRange range = (CidRange) ranges.elementAt(i);
			if (range.contains(code))
				return range;
		}
		return null;
	}

	public void clear() {
		ranges.clear();
	}
}
