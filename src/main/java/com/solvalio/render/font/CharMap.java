/*
 * Keeps codespace ranges in the order they were added and finds the range that decides how many
 * bytes a code takes from its first byte alone; where ranges overlap, the first one wins.
 */
package com.solvalio.render.font;

import java.util.Vector;

/**
 * The codespace ranges of a CMap, which tell how many bytes a code takes.
 */
public class CharMap {
	private Vector ranges = new Vector();

	public void add(CodeSpaceRange range) {
		ranges.addElement(range);
	}

	/**
	 * The first range whose first bytes include c, or null.
	 */
	public CodeSpaceRange find(char c) {
		for (int i = 0; i < ranges.size(); i++) {
			CodeSpaceRange range = (CodeSpaceRange) ranges.elementAt(i);
			if (range.containsFirstByte(c))
				return range;
		}
		return null;
	}

	public void clear() {
		ranges.clear();
	}
}
