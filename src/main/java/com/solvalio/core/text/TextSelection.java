/*
 * Turns a set of character items into plain text. Each character is passed in the set's sort order
 * to TextItem.addGlyph, which builds up the lines Vector, and the lines are then joined with line
 * feeds.
 */
package com.solvalio.core.text;

import com.solvalio.core.Selection;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

/**
 * The characters of a page inside a selection rectangle, in reading order.
 */
public class TextSelection implements Selection {
	private SortedSet characters;

	public TextSelection(SortedSet characters) {
		this.characters = characters;
	}

	/**
	 * The characters as lines, a line break between them.
	 */
	public String getText() {
		Vector lines = new Vector();
		for (Iterator i = characters.iterator(); i.hasNext();)
			TextItem.addGlyph(lines, (TextItem) i.next());
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
			text.append(i > 0 ? "\n" : "").append(lines.get(i)); //$NON-NLS-1$ //$NON-NLS-2$
		return text.toString();
	}
}
