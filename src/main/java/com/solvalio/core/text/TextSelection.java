package com.solvalio.core.text;

import com.solvalio.core.Selection;

import java.util.SortedSet;

/**
 * The characters of a page inside a selection rectangle, in reading order.
 */
public class TextSelection implements Selection {
	private SortedSet characters;

	public TextSelection(SortedSet characters) {
		this.characters = characters;
	}
}
