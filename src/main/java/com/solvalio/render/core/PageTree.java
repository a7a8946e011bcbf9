/*
 * Walks, grows and shrinks a PDF page tree held as nested dictionaries, and answers the attributes
 * each page inherits from the nodes above it. walk goes depth-first and wraps every Pages node in
 * a PageTree linked to the one above, so a visitor's parent argument can look values up that chain
 * through get. attachAt and detach descend by counting the pages under each kid with countPages
 * instead of trusting stored Count entries, and they rewrite Count on every node along the path
 * they take. Every descent keeps a set of nodes already seen, so a cycle in Kids ends instead of
 * recursing forever.
 */
package com.solvalio.render.core;

import com.solvalio.content.XRefTable;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.util.BoxUtil;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.page.PageAttributes;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;

/**
 * A Pages node of the page tree with the attributes its pages inherit through it (Resources,
 * MediaBox, CropBox, Rotate); and the walk over the tree and the insertion and removal of pages.
 * A node with Kids is a Pages node, any other node a page.
 */
public class PageTree implements PageAttributes {
	/**
	 * Called for each page in page order.
	 */
	public interface Visitor {
		/**
		 * parent holds the attributes the page inherits; index counts the pages from 0.
		 */
		void visit(PageTree parent, PdfDictionary page, int index) throws PdfException;
	}

	/**
	 * The node above, or null at the top; get follows this chain for inherited values.
	 */
	private PageTree parent;
	private PdfDictionary node;

	private PageTree(PageTree parent, PdfDictionary node) {
		this.parent = parent;
		this.node = node;
	}

	/**
	 * Visits the pages under node, numbering them from index, and returns the index after the
	 * last. A node reached a second time is skipped. With strict, a kid that is not a dictionary
	 * is an error; otherwise it is skipped.
	 */
	public static int walk(PdfDictionary node, PageTree parent, int index, Visitor visitor, boolean strict) throws PdfException {
		return walk(node, parent, index, visitor, strict, new HashSet());
	}

	private static int walk(PdfDictionary node, PageTree parent, int index, Visitor visitor, boolean strict, HashSet visited) throws PdfException {
		// A node already in the set, such as one listed twice or reachable from its own Kids, adds
		// no pages and returns index unchanged.
		if (node == null || !visited.add(node)) {
			return index;
		}

		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		// Any node without a Kids array counts as a page, so a root with no Kids is itself visited
		// as page index.
		if (!(kids instanceof PdfArray)) {
			visitor.visit(parent, node, index);
			return index + 1;
		}

		// One wrapper per Pages node, shared by all its kids as the parent whose attributes they
		// inherit.
		PageTree tree = new PageTree(parent, node);
		for (int i = 0; i < ((PdfArray)kids).size(); i++) {
			PdfObject kid = ((PdfArray)kids).get(i);
			if (kid instanceof PdfDictionary) {
				// index is threaded through the recursion: a subtree of 3 pages entered at 5 hands
				// 8 on to the next sibling.
				index = walk((PdfDictionary)kid, tree, index, visitor, strict, visited);
			} else if (strict) {
				throw new PdfException(new StringBuffer("Invalid page tree entry: ").append(kid).toString()); //$NON-NLS-1$
			}
		}
		return index;
	}

	/**
	 * Adds the page after the last one, as the last kid of the root.
	 */
	public static void attach(XRefTable xref, PdfDictionary root, PdfDictionary page, int rotation) throws PdfException {
		// With the index equal to the counted pages, the descent runs past every kid of the root,
		// so the page is appended to the root's Kids.
		attachAt(xref, root, page, countPages(root, new HashSet()), rotation);
	}

	/**
	 * Inserts the page so that it has the index (clamped to 0 through the page count). The page is
	 * stored in the table first when it is not, with what it reaches in other tables. It keeps the
	 * rotation given, which it may have inherited at its old place: Rotate is set where the new
	 * place would give another.
	 */
	public static void attachAt(XRefTable xref, PdfDictionary root, PdfDictionary page, int index, int rotation) throws PdfException {
		PdfObjectRef ref = page.getRef();
		if (ref == null || ref.getOwner() != xref) {
			ref = xref.addResolvedObject(page);
		}

		PdfDictionary node = root;
		// A negative index is taken as 0. An index past the count runs out of kids and leaves at
		// on the end of the node's Kids.
		int rest = Math.max(0, index);
		// Rotate of the deepest node on the path so far, 0 when none has one; at the end this is
		// what the page would inherit.
		int inherited = 0;
		HashSet visited = new HashSet();
		while (true) {
			// Nodes on the path are skipped as kids below, so a Kids cycle cannot send the descent
			// back up.
			visited.add(node);
			if (node.get("Rotate") != null) { //$NON-NLS-1$
				inherited = GeometryUtil.toInt(node.get("Rotate")); //$NON-NLS-1$
			}
			// Every node the descent passes will hold the new page, so its Count goes up by one
			// before the place is found.
			setCount(node, GeometryUtil.toInt(node.get("Count")) + 1); //$NON-NLS-1$
			PdfArray kids = kids(node);
			int at = kids.size();
			PdfDictionary into = null;
			for (int i = 0; i < kids.size() && rest >= 0; i++) {
				PdfObject kid = kids.get(i);
				if (!(kid instanceof PdfDictionary) || visited.contains(kid)) {
					continue;
				}
				// A page counts 1; a Pages kid is counted afresh rather than read from its Count.
				int count = ((PdfDictionary)kid).get("Kids") instanceof PdfArray ? countPages((PdfDictionary)kid, new HashSet()) : 1; //$NON-NLS-1$
				// rest 0 puts the page right before this kid. It is tested before descending, and
				// a page counts 1, so into is always a Pages node.
				if (rest == 0) {
					at = i;
					break;
				}
				// Example: kids [A with 3 pages, p]. Index 1 gives rest 1 < 3, so the descent goes
				// into A with rest 1. Index 3 passes A (rest 0) and inserts before p.
				if (rest < count) {
					into = (PdfDictionary)kid;
					break;
				}
				rest -= count;
			}
			if (into == null) {
				// Parent points at the node the page was actually put in, which may lie several
				// levels below root.
				kids.insert(ref, at);
				page.put("Parent", node.getRef()); //$NON-NLS-1$
				// Example: the path gives Rotate 90. A rotation of 90 drops the page's own Rotate
				// so it inherits; a rotation of 0 writes Rotate 0 to override it.
				if (rotation != inherited) {
					page.put("Rotate", new PdfNumber(rotation)); //$NON-NLS-1$
				} else {
					page.remove("Rotate"); //$NON-NLS-1$
				}
				return;
			}
			node = into;
		}
	}

	/**
	 * Removes the page with the index from the tree; nothing when there is none.
	 */
	public static void detachPage(PdfDictionary root, int index) throws PdfException {
		detach(root, index, new HashSet());
	}

	/**
	 * Returns whether the page was found under node.
	 */
	private static boolean detach(PdfDictionary node, int index, HashSet visited) throws PdfException {
		// Marks the node so that a kid pointing back up the path is skipped.
		visited.add(node);
		PdfArray kids = kids(node);
		for (int i = 0; i < kids.size(); i++) {
			PdfObject kid = kids.get(i);
			if (!(kid instanceof PdfDictionary) || visited.contains(kid)) {
				continue;
			}
			if (((PdfDictionary)kid).get("Kids") instanceof PdfArray) { //$NON-NLS-1$
				// Pages subtrees are skipped whole by their counted size, so index stays relative
				// to this node's first page.
				int count = countPages((PdfDictionary)kid, new HashSet());
				if (index < count) {
					// This node's Count is lowered only when the page was really removed below, so
					// a failed search leaves every Count unchanged.
					if (!detach((PdfDictionary)kid, index, visited)) {
						return false;
					}
					setCount(node, GeometryUtil.toInt(node.get("Count")) - 1); //$NON-NLS-1$
					return true;
				}
				index -= count;
			} else if (index == 0) {
				// The Count of each node on the path then drops by one as the recursion returns
				// true.
				kids.remove(i);
				setCount(node, GeometryUtil.toInt(node.get("Count")) - 1); //$NON-NLS-1$
				return true;
			} else {
				index--;
			}
		}
		return false;
	}

	/**
	 * The pages under a node, counted (Count entries may be wrong).
	 */
	private static int countPages(PdfDictionary node, HashSet visited) throws PdfException {
		// A node seen before adds nothing, so a page listed twice is counted once and cycles end.
		if (!visited.add(node)) {
			return 0;
		}
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (!(kids instanceof PdfArray)) {
			return 1;
		}
		int count = 0;
		for (int i = 0; i < ((PdfArray)kids).size(); i++) {
			PdfObject kid = ((PdfArray)kids).get(i);
			if (kid instanceof PdfDictionary) {
				count += countPages((PdfDictionary)kid, visited);
			}
		}
		return count;
	}

	/**
	 * Gives a node an empty Kids array when it has none, so a root can take its first page; from
	 * then on walk treats that node as a Pages node.
	 */
	private static PdfArray kids(PdfDictionary node) throws PdfException {
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (!(kids instanceof PdfArray)) {
			kids = new PdfArray();
			node.put("Kids", kids); //$NON-NLS-1$
		}
		return (PdfArray)kids;
	}

	private static void setCount(PdfDictionary node, int count) {
		// Clamped at 0, so lowering a Count of 0 stores 0, not -1.
		node.put("Count", new PdfNumber(Math.max(0, count))); //$NON-NLS-1$
	}

	public PdfDictionary getResources() {
		// Only the nearest value counts: if that value is not a dictionary the result is null, and
		// higher ancestors are not tried.
		PdfObject resources = get("Resources"); //$NON-NLS-1$
		return resources instanceof PdfDictionary ? (PdfDictionary)resources : null;
	}

	public Rectangle2D getMediaBox() {
		return box("MediaBox"); //$NON-NLS-1$
	}

	public Rectangle2D getCropBox() {
		return box("CropBox"); //$NON-NLS-1$
	}

	public int getRotation() {
		return GeometryUtil.toInt(get("Rotate")); //$NON-NLS-1$
	}

	private Rectangle2D box(String key) {
		PdfObject box = get(key);
		try {
			// A box array that BoxUtil cannot turn into a rectangle is treated as absent.
			return box instanceof PdfArray ? BoxUtil.toRectangle((PdfArray)box) : null;
		} catch (PdfException e) {
			return null;
		}
	}

	/**
	 * The value on this node or the nearest ancestor that has it; null when none has, or when it
	 * cannot be read.
	 */
	private PdfObject get(String key) {
		// Starts at this node, so a value on the page's direct parent wins over one higher up.
		for (PageTree tree = this; tree != null; tree = tree.parent) {
			try {
				PdfObject value = tree.node.get(key);
				if (value != null) {
					return value;
				}
			} catch (PdfException e) {
				// A read error stops the search at once, and ancestors above the failing node are
				// not consulted.
				return null;
			}
		}
		return null;
	}
}
