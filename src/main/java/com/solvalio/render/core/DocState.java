/*
 * Reads and edits the named destinations under a catalog, both the Dests dictionary and the Dests
 * name tree, and offers name tree helpers that EmbeddedFileManager also uses. A name tree is read
 * into a flat Vector of alternating key text and stored value, and written back as one root node
 * holding every pair in byte order. mergeRefs copies destinations from another catalog through a
 * page reference map, and unregisterPage drops those that lead to a removed page. A destination is
 * matched by the first element of its array, which must be a page reference.
 */
package com.solvalio.render.core;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfString;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The catalog-level names of a document: its named destinations (the Dests dictionary and the
 * Dests name tree) and what leads to its pages.
 */
public class DocState extends RenderOptions {
	/**
	 * Only getDestination reads this; the other methods take the catalog they work on as an
	 * argument.
	 */
	private PdfDictionary catalog;

	public DocState(PdfDictionary catalog) {
		this.catalog = catalog;
	}

	/**
	 * The destination with the name, from the Dests dictionary or else the Dests name tree; null
	 * when there is none.
	 */
	public PdfObject getDestination(String name) throws PdfException {
		PdfObject dests = catalog.get("Dests"); //$NON-NLS-1$
		// The Dests dictionary is asked first, so a name found both there and in the tree resolves
		// to the dictionary's entry.
		if (dests instanceof PdfDictionary && ((PdfDictionary)dests).get(name) != null) {
			return ((PdfDictionary)dests).get(name);
		}

		// Tree values are stored unresolved, so the match is resolved here; with duplicate names
		// the first pair read wins.
		Vector pairs = readNameTree(nameTree(catalog, "Dests")); //$NON-NLS-1$
		for (int i = 0; i < pairs.size(); i += 2) {
			if (name.equals(pairs.get(i))) {
				return resolve((PdfObject)pairs.get(i + 1));
			}
		}
		return null;
	}

	/**
	 * Adds the named destinations of the src catalog that lead to a page refs maps (from the
	 * reference of a src page to that of its copy) to the dest catalog, with the page replaced.
	 * Names that dest has already, and destinations to pages not copied, are left out.
	 */
	public static void mergeRefs(PdfDictionary dest, PdfDictionary src, Hashtable refs) throws PdfException {
		PdfObject srcDests = src.get("Dests"); //$NON-NLS-1$
		if (srcDests instanceof PdfDictionary) {
			PdfObject destDests = dest.get("Dests"); //$NON-NLS-1$
			// A missing or non-dictionary Dests entry is replaced by a new empty dictionary.
			if (!(destDests instanceof PdfDictionary)) {
				destDests = new PdfDictionary();
				dest.put("Dests", destDests); //$NON-NLS-1$
			}

			Enumeration keys = ((PdfDictionary)srcDests).keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				PdfArray d = remapDestination(((PdfDictionary)srcDests).get(key), refs);
				// A name that dest already has is never overwritten, even when it leads elsewhere.
				if (d != null && ((PdfDictionary)destDests).getDirect(key) == null) {
					((PdfDictionary)destDests).put(key, d);
				}
			}
		}

		// Both trees are flattened to pairs; dest's tree is rewritten only when a pair was added,
		// which also sorts it and flattens it into one node.
		Vector srcPairs = readNameTree(nameTree(src, "Dests")); //$NON-NLS-1$
		if (srcPairs.size() > 0) {
			Vector pairs = readNameTree(nameTree(dest, "Dests")); //$NON-NLS-1$
			boolean changed = false;
			for (int i = 0; i < srcPairs.size(); i += 2) {
				PdfArray d = remapDestination(resolve((PdfObject)srcPairs.get(i + 1)), refs);
				// indexOf also sees the pairs added in this loop, so of two src pairs with one
				// name only the first is taken.
				if (d != null && indexOf(pairs, (String)srcPairs.get(i)) < 0) {
					pairs.add(srcPairs.get(i));
					pairs.add(d);
					changed = true;
				}
			}
			if (changed) {
				writeNameTree(dest, "Dests", pairs); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A copy of a destination (an array, or a dictionary holding one under D) with its page
	 * replaced through refs; null when refs does not map the page.
	 */
	private static PdfArray remapDestination(PdfObject dest, Hashtable refs) throws PdfException {
		if (dest instanceof PdfDictionary) {
			dest = ((PdfDictionary)dest).get("D"); //$NON-NLS-1$
		}
		if (!(dest instanceof PdfArray) || ((PdfArray)dest).size() == 0) {
			return null;
		}

		// refs is keyed by the page entry as stored, normally its reference, and the mapped value
		// must itself be a reference.
		PdfObject page = (PdfObject)refs.get(((PdfArray)dest).getDirect(0));
		if (!(page instanceof PdfObjectRef)) {
			return null;
		}

		PdfArray copy = new PdfArray();
		copy.add(page);
		// Elements after the page, such as the fit type and its numbers, are added as they are;
		// the src array is left unchanged.
		for (int i = 1; i < ((PdfArray)dest).size(); i++) {
			copy.add(((PdfArray)dest).get(i));
		}
		return copy;
	}

	/**
	 * Adds the references held in the entry under key, directly or in the arrays and dictionaries
	 * it holds directly.
	 */
	public static void collectRefs(PdfDictionary dict, String key, HashSet refs) {
		collectRefs(dict.getDirect(key), refs);
	}

	/**
	 * Adds the references in obj: obj itself when it is one, else those in the arrays and
	 * dictionaries it holds directly. Nothing for null.
	 */
	public static void collectRefs(PdfObject obj, HashSet refs) {
		if (obj instanceof PdfObjectRef) {
			// A reference is added without being followed, so the object it points to is not
			// scanned; the set drops duplicates by equals.
			refs.add(obj);
		} else if (obj instanceof PdfDictionary) {
			Enumeration e = ((PdfDictionary)obj).elements();
			while (e.hasMoreElements()) {
				collectRefs((PdfObject)e.nextElement(), refs);
			}
		} else if (obj instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray)obj).size(); i++) {
				collectRefs(((PdfArray)obj).getDirect(i), refs);
			}
		}
	}

	/**
	 * Forgets a page that was removed: the named destinations that lead to it are removed, and so
	 * is the open action when it leads there.
	 */
	public void unregisterPage(PdfDictionary catalog, PdfDictionary pageDict, PdfDictionary pagesRoot, int index) throws PdfException {
		PdfObject dests = catalog.get("Dests"); //$NON-NLS-1$
		if (dests instanceof PdfDictionary) {
			Enumeration keys = ((PdfDictionary)dests).keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				if (leadsTo(((PdfDictionary)dests).get(key), pageDict)) {
					((PdfDictionary)dests).remove(key);
				}
			}
		}

		Vector pairs = readNameTree(nameTree(catalog, "Dests")); //$NON-NLS-1$
		Vector kept = new Vector();
		for (int i = 0; i < pairs.size(); i += 2) {
			// Values are resolved first, since the tree stores references unresolved.
			if (!leadsTo(resolve((PdfObject)pairs.get(i + 1)), pageDict)) {
				kept.add(pairs.get(i));
				kept.add(pairs.get(i + 1));
			}
		}
		// The tree is rewritten only when something was dropped; when every pair went,
		// writeNameTree removes the tree.
		if (kept.size() != pairs.size()) {
			writeNameTree(catalog, "Dests", kept); //$NON-NLS-1$
		}

		// An OpenAction given as an array, or as a dictionary whose D leads to the page, is
		// removed outright.
		if (leadsTo(catalog.get("OpenAction"), pageDict)) { //$NON-NLS-1$
			catalog.remove("OpenAction"); //$NON-NLS-1$
		}
	}

	/**
	 * Whether a destination, or a dictionary (an action or a destination) holding one under D,
	 * has the page as its target.
	 */
	private static boolean leadsTo(PdfObject dest, PdfDictionary pageDict) throws PdfException {
		if (dest instanceof PdfDictionary) {
			dest = ((PdfDictionary)dest).get("D"); //$NON-NLS-1$
		}
		if (!(dest instanceof PdfArray) || ((PdfArray)dest).size() == 0) {
			return false;
		}
		PdfObject page = ((PdfArray)dest).getDirect(0);
		// The page matches either as an equal reference or when the reference resolves to that
		// same dictionary; a named destination in D is not looked up and gives false.
		return page instanceof PdfObjectRef && (page.equals(pageDict.getRef()) || ((PdfObjectRef)page).resolve() == pageDict);
	}

	private static PdfObject resolve(PdfObject obj) throws PdfException {
		return obj instanceof PdfObjectRef ? ((PdfObjectRef)obj).resolve() : obj;
	}

	private static int indexOf(Vector pairs, String key) {
		for (int i = 0; i < pairs.size(); i += 2) {
			if (key.equals(pairs.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The root of the name tree under key in the catalog's name dictionary, or null.
	 */
	static PdfDictionary nameTree(PdfDictionary catalog, String key) throws PdfException {
		PdfObject names = catalog.get("Names"); //$NON-NLS-1$
		// A missing name dictionary or tree gives null, which readNameTree treats as empty.
		if (!(names instanceof PdfDictionary)) {
			return null;
		}
		PdfObject tree = ((PdfDictionary)names).get(key);
		return tree instanceof PdfDictionary ? (PdfDictionary)tree : null;
	}

	/**
	 * The entries of a name tree as pairs: the key's text, then the value as stored. Empty for
	 * null; a node reached twice is read once.
	 */
	static Vector readNameTree(PdfDictionary root) throws PdfException {
		Vector pairs = new Vector();
		if (root != null) {
			readNameTree(root, pairs, new HashSet());
		}
		return pairs;
	}

	private static void readNameTree(PdfDictionary node, Vector pairs, HashSet visited) throws PdfException {
		// Stops Kids that loop back, or that share a node, from being read twice.
		if (!visited.add(node)) {
			return;
		}

		PdfObject names = node.get("Names"); //$NON-NLS-1$
		if (names instanceof PdfArray) {
			PdfArray array = (PdfArray)names;
			// The bound drops a trailing key with no value, and a non-string key is skipped
			// together with its value; getDirect leaves values unresolved for the caller.
			for (int i = 0; i + 1 < array.size(); i += 2) {
				PdfObject key = array.get(i);
				if (key instanceof PdfString) {
					pairs.add(((PdfString)key).getValue());
					pairs.add(array.getDirect(i + 1));
				}
			}
		}

		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray)kids).size(); i++) {
				PdfObject kid = ((PdfArray)kids).get(i);
				if (kid instanceof PdfDictionary) {
					readNameTree((PdfDictionary)kid, pairs, visited);
				}
			}
		}
	}

	/**
	 * Replaces the name tree under key in the catalog's name dictionary (created when missing) by
	 * one node holding the pairs in key order; with no pairs the tree is removed.
	 */
	static void writeNameTree(PdfDictionary catalog, String key, final Vector pairs) throws PdfException {
		PdfObject names = catalog.get("Names"); //$NON-NLS-1$
		if (!(names instanceof PdfDictionary)) {
			names = new PdfDictionary();
			catalog.put("Names", names); //$NON-NLS-1$
		}
		if (pairs.size() == 0) {
			((PdfDictionary)names).remove(key);
			return;
		}

		// Keys are ordered by their bytes as the file holds them.
		Vector order = new Vector();
		// The key indices are sorted rather than the pairs, so each value stays with its key.
		for (int i = 0; i < pairs.size(); i += 2) {
			order.add(new Integer(i));
		}
		Collections.sort(order, new Comparator() {
			public int compare(Object a, Object b) {
				byte[] x = new PdfString((String)pairs.get(((Integer)a).intValue())).getBytes();
				byte[] y = new PdfString((String)pairs.get(((Integer)b).intValue())).getBytes();
				for (int i = 0; i < x.length && i < y.length; i++) {
					if (x[i] != y[i]) {
						// Bytes are compared unsigned: 0x41 against 0xE9 gives 65 - 233 = -168, so
						// 0x41 sorts first, where signed bytes would put 0xE9 (-23) first.
						return (x[i] & 0xFF) - (y[i] & 0xFF);
					}
				}
				// A key that is a prefix of the other sorts first, e.g. ab before abc; equal keys
				// keep their order because Collections.sort is stable.
				return x.length - y.length;
			}
		});

		PdfArray array = new PdfArray();
		for (int i = 0; i < order.size(); i++) {
			int at = ((Integer)order.get(i)).intValue();
			array.add(new PdfString((String)pairs.get(at)));
			array.add((PdfObject)pairs.get(at + 1));
		}
		// Only the root is written, with no Kids or Limits; it replaces the whole old tree under
		// key.
		PdfDictionary tree = new PdfDictionary();
		tree.put("Names", array); //$NON-NLS-1$
		((PdfDictionary)names).put(key, tree);
	}
}
