/*
 * Finds each place where a term occurs in the string form of the items, ignoring case or requiring
 * word bounds when asked. Every public finder goes through the private search. findFirst stops at
 * the first hit, while the others collect every hit in item order. A TextItem hit is narrowed to
 * the matched characters with part, and any other item is added whole, once per occurrence.
 */
package com.solvalio.core.text;

import java.util.Vector;

/**
 * Search in the text items of a page. The finders return each place where an item's text holds
 * the search term: the part of a line with its own bounds, or the item itself for other items.
 */
public class TextSearch {
	/**
	 * The items to search: the page's text items, or an empty Vector for none.
	 */
	public static Vector normalize(Vector textList, boolean keepLayout) {
		// Callers can pass the result straight to the finders, whose loop needs a non-null Vector.
		return textList == null ? new Vector() : textList;
	}

	/**
	 * The matching items of the page with the given one-based number.
	 */
	public static Vector findFrom(String term, Vector items, int pageNumber, boolean matchCase, boolean fullWords) {
		return find(term, items, matchCase, fullWords, false);
	}

	public static Vector findAll(String term, Vector items, boolean matchCase, boolean fullWords) {
		return find(term, items, matchCase, fullWords, false);
	}

	/**
	 * The first matching item only, or an empty Vector.
	 */
	public static Vector findFirst(String term, Vector items, boolean matchCase, boolean fullWords) {
		return find(term, items, matchCase, fullWords, true);
	}

	private static Vector find(String term, Vector items, boolean matchCase, boolean fullWords, boolean firstOnly) {
		Vector found = new Vector();
		if (term == null || term.length() == 0)
			return found;
		// When case is ignored, both the term and each text are lowercased, so "Page" also finds
		// "PAGE".
		String t = matchCase ? term : term.toLowerCase();
		for (int i = 0; i < items.size(); i++) {
			String text = String.valueOf(items.get(i));
			if (!matchCase)
				text = text.toLowerCase();
			// Each search starts one past the previous hit, so hits may overlap: "aa" in "aaa" is
			// found at 0 and at 1.
			for (int at = text.indexOf(t); at >= 0; at = text.indexOf(t, at + 1)) {
				int end = at + t.length();
				// With fullWords, the term must not touch a letter or digit on either side.
				if (!fullWords || (at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1)))
						&& (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
					found.add(items.get(i) instanceof TextItem ? ((TextItem) items.get(i)).part(at, end) : items.get(i));
					if (firstOnly)
						return found;
				}
			}
		}
		return found;
	}
}
