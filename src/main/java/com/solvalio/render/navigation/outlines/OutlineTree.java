/*
 * Holds the outline items as a tree of nodes that mirror the First/Next chain of dictionaries, and
 * edits those dictionaries in place. Loading walks the chain once. mergeFrom copies another tree's
 * items into this document's xref and links them under this node through append. The page events
 * collect every item below this node and use destination to find the page entry, which they
 * rewrite or drop.
 */
package com.solvalio.render.navigation.outlines;

import com.solvalio.content.XRefTable;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.Outlines;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.core.DocState;
import com.solvalio.render.core.ObjectRegistry;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The outlines of a document: the Outlines dictionary and its items, each item a node of this
 * tree. The items are kept in step with the pages: a destination given as a page number follows
 * its page when pages move, and one that leads to a removed page is dropped.
 */
public class OutlineTree implements Outlines {
	/**
	 * The outline or item dictionary of this node; append and mergeFrom rewrite its First, Last,
	 * Next, Prev and Count.
	 */
	private PdfDictionary dict;
	/**
	 * Child nodes in Next order; append relies on the last one here being the dictionary's Last.
	 */
	private Vector children = new Vector();

	/**
	 * With load, the items below dict are read (an item reached a second time is skipped).
	 */
	public OutlineTree(OutlineTree parent, PdfDictionary dict, PdfDictionary catalog, PdfDocument document,
			DocState docState, ObjectRegistry registry, boolean load) throws PdfException {
		// Without load, the node keeps only dict and has no children, like the copies made by
		// copy.
		this(dict, load ? new HashSet() : null);
	}

	private OutlineTree(PdfDictionary dict, HashSet visited) throws PdfException {
		this.dict = dict;
		if (visited == null) {
			return;
		}
		// The node is marked before its items are read, so an item whose First or Next leads back
		// ends the walk instead of looping; one visited set serves the whole load.
		visited.add(dict);
		PdfObject item = dict.get("First"); //$NON-NLS-1$
		// The chain stops at the first Next that is missing, is not a dictionary, or was already
		// read.
		while (item instanceof PdfDictionary && !visited.contains(item)) {
			children.add(new OutlineTree((PdfDictionary)item, visited));
			item = ((PdfDictionary)item).get("Next"); //$NON-NLS-1$
		}
	}

	/**
	 * Appends copies of the items of src after the last item here. refs maps the references of
	 * src's pages to those of their copies in this document: a destination leading to a page it
	 * does not map is dropped; a named destination is kept.
	 */
	public void mergeFrom(PdfDocument document, OutlineTree src, Hashtable refs, DocState docState, ObjectRegistry registry) throws PdfException {
		// The copies get this reference as their Parent, so the outlines must already be stored in
		// an xref.
		if (dict.getRef() == null) {
			throw new PdfException("The outlines are not an indirect object."); //$NON-NLS-1$
		}
		XRefTable xref = dict.getRef().getOwner();
		int visible = 0;
		for (int i = 0; i < src.children.size(); i++) {
			OutlineTree item = copy(xref, (OutlineTree)src.children.get(i), dict.getRef(), refs);
			append(item);
			// Each copied item counts itself plus its open descendants, and a negative Count (a
			// closed item) adds nothing more. Example: copies with Count 3 and -2 add 4 + 1 = 5,
			// which turns a Count of 2 into 7.
			visible += 1 + Math.max(0, GeometryUtil.toInt(item.dict.get("Count"))); //$NON-NLS-1$
		}
		if (visible > 0) {
			// A negative existing Count is taken as 0 before the new items are added.
			dict.put("Count", new PdfNumber(Math.max(0, GeometryUtil.toInt(dict.get("Count"))) + visible)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A copy of an item and its items, stored in xref under the parent.
	 */
	private OutlineTree copy(XRefTable xref, OutlineTree src, PdfObjectRef parent, Hashtable refs) throws PdfException {
		PdfDictionary item = new PdfDictionary();
		// Only these keys carry over; the links to parent and siblings are set again for the new
		// place.
		String[] keys = { "Title", "C", "F", "Count" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i = 0; i < keys.length; i++) {
			PdfObject value = src.dict.get(keys[i]);
			if (value != null) {
				item.put(keys[i], value);
			}
		}

		PdfObject dest = src.dict.get("Dest"); //$NON-NLS-1$
		PdfObject action = src.dict.get("A"); //$NON-NLS-1$
		// When Dest is present, the A entry is not copied at all.
		if (dest != null) {
			dest = copyDestination(dest, refs);
			if (dest != null) {
				item.put("Dest", dest); //$NON-NLS-1$
			}
		} else if (action instanceof PdfDictionary && !(action instanceof PdfStream)) {
			PdfDictionary a = (PdfDictionary)((PdfDictionary)action).getObject();
			boolean goTo = a.get("S") != null && a.get("S").isName("GoTo"); //$NON-NLS-1$ //$NON-NLS-2$
			dest = goTo ? copyDestination(a.get("D"), refs) : null; //$NON-NLS-1$
			// A GoTo action whose page is not mapped is dropped along with its destination; any
			// other action is kept, with its references remapped through refs.
			if (!goTo || dest != null) {
				a.remapRefs(refs);
				if (goTo) {
					a.put("D", dest); //$NON-NLS-1$
				}
				item.put("A", a); //$NON-NLS-1$
			}
		}

		// The item is stored before its children are copied, because they need its reference as
		// their Parent and append links items by reference.
		xref.addResolvedObject(item);
		item.put("Parent", parent); //$NON-NLS-1$
		// A null visited set keeps the copy from reading items; its children come only through
		// append.
		OutlineTree copy = new OutlineTree(item, null);
		for (int i = 0; i < src.children.size(); i++) {
			copy.append(copy(xref, (OutlineTree)src.children.get(i), item.getRef(), refs));
		}
		return copy;
	}

	/**
	 * A destination with its page replaced through refs; a name is kept as it is. Null when the
	 * page is not mapped.
	 */
	private static PdfObject copyDestination(PdfObject dest, Hashtable refs) throws PdfException {
		if (dest instanceof PdfDictionary) {
			// A dictionary destination holds its array under D.
			dest = ((PdfDictionary)dest).get("D"); //$NON-NLS-1$
		}
		if (!(dest instanceof PdfArray)) {
			// Anything that is not an array, such as a named destination, passes through
			// unchanged.
			return dest;
		}
		PdfArray array = (PdfArray)dest;
		// An empty array, or a page that refs does not map, gives null, which makes the caller
		// drop the destination.
		if (array.size() == 0 || refs.get(array.getDirect(0)) == null) {
			return null;
		}
		PdfArray copy = new PdfArray();
		// Example: [5 0 R /XYZ 0 792 0], with 5 0 R mapped to 12 0 R, becomes [12 0 R /XYZ 0 792
		// 0]; only the page entry is replaced.
		copy.add((PdfObject)refs.get(array.getDirect(0)));
		for (int i = 1; i < array.size(); i++) {
			copy.add(array.get(i));
		}
		return copy;
	}

	/**
	 * Links an item, already stored, as the last item here.
	 */
	private void append(OutlineTree item) {
		// The item must already have a reference, as copy gives it, because the links are stored
		// as references.
		PdfObjectRef ref = item.dict.getRef();
		if (children.size() == 0) {
			dict.put("First", ref); //$NON-NLS-1$
		} else {
			OutlineTree last = (OutlineTree)children.get(children.size() - 1);
			last.dict.put("Next", ref); //$NON-NLS-1$
			item.dict.put("Prev", last.dict.getRef()); //$NON-NLS-1$
		}
		// Last always points at the newest item, while First is set only for the first one.
		dict.put("Last", ref); //$NON-NLS-1$
		children.add(item);
	}

	/**
	 * A page moved from one index to another (0-based, the second counted after the removal).
	 */
	public void pageMoved(int fromIndex, int toIndex) throws PdfException {
		Vector items = new Vector();
		// The whole subtree is scanned, and each destination array is edited in place inside its
		// item.
		collect(items);
		for (int i = 0; i < items.size(); i++) {
			PdfArray dest = pageNumberDestination((PdfDictionary)items.get(i));
			if (dest != null) {
				int page = dest.get(0).intValue();
				// Example, moving 2 to 5: page 2 becomes 5 and pages 3 to 5 become 2 to 4. Moving
				// 5 to 2: page 5 becomes 2 and pages 2 to 4 become 3 to 5. Other numbers stay.
				if (page == fromIndex) {
					page = toIndex;
				} else if (fromIndex < page && page <= toIndex) {
					page--;
				} else if (toIndex <= page && page < fromIndex) {
					page++;
				}
				dest.set(0, new PdfNumber(page));
			}
		}
	}

	/**
	 * A page was inserted at the index (0-based).
	 */
	public void pageInserted(int index) throws PdfException {
		Vector items = new Vector();
		collect(items);
		for (int i = 0; i < items.size(); i++) {
			PdfArray dest = pageNumberDestination((PdfDictionary)items.get(i));
			// Example: an insert at 3 turns 3 into 4 and 7 into 8, and leaves 2 as it is.
			if (dest != null && dest.get(0).intValue() >= index) {
				dest.set(0, new PdfNumber(dest.get(0).intValue() + 1));
			}
		}
	}

	/**
	 * A page was removed: the destinations that lead to it are dropped from the items, the
	 * later page numbers are lowered. pageNumber is 1-based.
	 */
	public void pageRemoved(PdfDictionary pageDict, int pageNumber) throws PdfException {
		Vector items = new Vector();
		collect(items);
		for (int i = 0; i < items.size(); i++) {
			PdfDictionary item = (PdfDictionary)items.get(i);
			PdfArray dest = destination(item);
			if (dest == null || dest.size() == 0) {
				continue;
			}
			// Destination numbers are 0-based, hence pageNumber - 1: removing pageNumber 4 drops
			// number 3 and turns 5 into 4.
			PdfObject page = dest.getDirect(0);
			// A reference matches when it equals the page's reference or when it resolves to the
			// same dictionary object.
			if (page instanceof PdfObjectRef && (page.equals(pageDict.getRef()) || ((PdfObjectRef)page).resolve() == pageDict)
					|| page instanceof PdfNumber && page.intValue() == pageNumber - 1) {
				// Both entries go, so an item led by a GoTo action is left with no destination and
				// no action.
				item.remove("Dest"); //$NON-NLS-1$
				item.remove("A"); //$NON-NLS-1$
			} else if (page instanceof PdfNumber && page.intValue() > pageNumber - 1) {
				dest.set(0, new PdfNumber(page.intValue() - 1));
			}
		}
	}

	/**
	 * The item dictionaries at and below this node.
	 */
	private void collect(Vector items) {
		// Pre-order, with each item before its own items; this node's own dictionary is not
		// included.
		for (int i = 0; i < children.size(); i++) {
			OutlineTree child = (OutlineTree)children.get(i);
			items.add(child.dict);
			child.collect(items);
		}
	}

	/**
	 * The explicit destination of an item, from Dest or a GoTo action; null when it has none.
	 */
	private static PdfArray destination(PdfDictionary item) throws PdfException {
		PdfObject dest = item.get("Dest"); //$NON-NLS-1$
		// Dest wins over A, and only a GoTo action supplies a destination.
		if (dest == null) {
			PdfObject action = item.get("A"); //$NON-NLS-1$
			if (action instanceof PdfDictionary && ((PdfDictionary)action).get("S") != null //$NON-NLS-1$
					&& ((PdfDictionary)action).get("S").isName("GoTo")) { //$NON-NLS-1$ //$NON-NLS-2$
				dest = ((PdfDictionary)action).get("D"); //$NON-NLS-1$
			}
		}
		if (dest instanceof PdfDictionary) {
			dest = ((PdfDictionary)dest).get("D"); //$NON-NLS-1$
		}
		// A named destination gives null, so the page events leave it alone.
		return dest instanceof PdfArray ? (PdfArray)dest : null;
	}

	/**
	 * The destination of an item when it gives its page as a number rather than a reference.
	 */
	private static PdfArray pageNumberDestination(PdfDictionary item) throws PdfException {
		PdfArray dest = destination(item);
		// A destination that names its page by reference gives null, so pageMoved and pageInserted
		// shift only numbered pages.
		return dest != null && dest.size() > 0 && dest.getDirect(0) instanceof PdfNumber ? dest : null;
	}
}
