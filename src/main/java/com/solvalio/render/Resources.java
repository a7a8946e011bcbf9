/*
 * Finds named page resources by looking first in a page's or form's own Resources dictionary and
 * then in the one inherited from the page tree, and edits those dictionaries. The add methods put
 * a reference into the page's own Resources under a fresh name and switch the looked-up dictionary
 * to it. merge and rewriteNames work as a pair: merge reports the names it had to change, and
 * rewriteNames applies that map to a content stream. prepare pins inherited page attributes onto a
 * page, and the Refs methods build and consult tables keyed by resolved objects, so pages copied
 * between documents can reuse references already stored.
 */
package com.solvalio.render;

import com.solvalio.content.CharClasses;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.ColorSpaceFactory;
import com.solvalio.render.page.PageContext;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The resources of a page or form: named fonts, XObjects, patterns and the rest, looked up in
 * the own Resources dictionary and then in the one inherited from the page tree. It adds
 * resources to a page, merges one Resources dictionary into another, and maps the references of
 * pages copied between documents.
 */
public class Resources {
	/**
	 * Page attributes that prepare copies down from the page tree when the page lacks them; the
	 * order only sets the order of the search.
	 */
	private static final String[] inheritable = { "Resources", "MediaBox", "CropBox", "Rotate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/**
	 * Categories handled by applyRefs and applyRefsInto; XObject is left out because collectRefs
	 * and collectRefsInto cover it alone.
	 */
	private static final String[] sharedCategories = { "Font", "ExtGState", "ColorSpace", "Pattern", "Shading", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"Properties" }; //$NON-NLS-1$

	/**
	 * Resources inherited from the page tree, searched second and never written by add.
	 */
	private PdfDictionary inherited;
	/**
	 * The page's or form's own Resources, searched first; add replaces it with the dictionary it
	 * writes into.
	 */
	private PdfDictionary resources;

	/**
	 * Either dictionary may be null.
	 */
	public Resources(PdfDictionary inherited, PdfDictionary resources) {
		this.inherited = inherited;
		this.resources = resources;
	}

	public void setPageResources(PdfDictionary resources) {
		this.resources = resources;
	}

	/**
	 * The entry under name in a category such as Font or XObject, from the own resources and then
	 * the inherited ones; null when absent.
	 */
	public PdfObject getResource(String category, String name) throws PdfException {
		// Own resources win: a name defined in both places resolves to the own entry, and the
		// inherited one is tried only when the own lookup gives null.
		PdfObject o = lookup(resources, category, name);
		return o != null ? o : lookup(inherited, category, name);
	}

	private static PdfObject lookup(PdfDictionary res, String category, String name) throws PdfException {
		// A missing dictionary or a category entry that is not a dictionary both count as absent
		// rather than as errors.
		PdfObject names = res == null ? null : res.get(category);
		return names instanceof PdfDictionary ? ((PdfDictionary) names).get(name) : null;
	}

	private PdfDictionary getDictionary(String category, String name) throws PdfException {
		PdfObject o = getResource(category, name);
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}

	public PdfDictionary getFont(String name) throws PdfException {
		return getDictionary("Font", name); //$NON-NLS-1$
	}

	public PdfDictionary getXObject(String name) throws PdfException {
		return getDictionary("XObject", name); //$NON-NLS-1$
	}

	public PdfDictionary getPattern(String name) throws PdfException {
		return getDictionary("Pattern", name); //$NON-NLS-1$
	}

	public PdfDictionary getShading(String name) throws PdfException {
		return getDictionary("Shading", name); //$NON-NLS-1$
	}

	public PdfDictionary getExtGState(String name) throws PdfException {
		return getDictionary("ExtGState", name); //$NON-NLS-1$
	}

	public PdfDictionary getProperty(String name) throws PdfException {
		return getDictionary("Properties", name); //$NON-NLS-1$
	}

	/**
	 * The color space for a color space object (a name, resource name or array); the fallback
	 * when the object is null.
	 */
	public ColorSpace getColorSpace(PdfObject colorSpace, ColorSpace fallback, PageContext rc) throws PdfException {
		if (colorSpace == null)
			return fallback;
		// The factory receives the render context only when the page context is a RenderContext;
		// any other context reaches it as null.
		return new ColorSpaceFactory().createColorSpace(colorSpace, this, rc instanceof RenderContext ? (RenderContext) rc
				: null);
	}

	public String addFont(PdfDictionary pageDict, PdfObjectRef ref) throws PdfException {
		return add(pageDict, "Font", "F", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addXObject(PdfDictionary pageDict, PdfObjectRef ref) throws PdfException {
		return add(pageDict, "XObject", "X", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addPattern(PdfDictionary pageDict, PdfObjectRef ref) throws PdfException {
		return add(pageDict, "Pattern", "P", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addExtGState(PdfDictionary pageDict, PdfObjectRef ref) throws PdfException {
		return add(pageDict, "ExtGState", "GS", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addProperties(PdfDictionary pageDict, PdfObjectRef ref) throws PdfException {
		return add(pageDict, "Properties", "OC", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Puts the reference into the page's Resources under a new name and returns the name; a
	 * reference already there keeps its name. A page without Resources gets a copy of the
	 * inherited ones, so what its content uses stays reachable.
	 */
	private String add(PdfDictionary pageDict, String category, String prefix, PdfObjectRef ref) throws PdfException {
		// The cast assumes Resources, when present, is a dictionary.
		PdfDictionary res = (PdfDictionary) pageDict.get("Resources"); //$NON-NLS-1$
		if (res == null) {
			// Starting from the inherited resources keeps every name the page's content already
			// uses reachable once the page has Resources of its own.
			res = inherited == null ? new PdfDictionary() : new PdfDictionary(inherited);
			pageDict.put("Resources", res); //$NON-NLS-1$
		}
		// Later lookups through this object must see the dictionary that now holds the new entry.
		resources = res;
		PdfDictionary names = (PdfDictionary) res.get(category);
		// When the category dictionary is the very object the inherited resources hold, it is
		// replaced by a copy, so the new name lands in this page only and not in every page
		// sharing the inherited one.
		if (names == null || inherited != null && names == inherited.get(category)) {
			names = names == null ? new PdfDictionary() : new PdfDictionary(names);
			res.put(category, names);
		}
		// If the same reference is already listed under some key, that key is returned and nothing
		// is added.
		for (Enumeration e = names.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (ref.equals(names.getDirect(key)))
				return key;
		}
		// For example, with F1 and F2 taken, addFont gets F3.
		String name = uniqueName(names, prefix);
		names.put(name, ref);
		return name;
	}

	private static String uniqueName(PdfDictionary names, String prefix) {
		// Numbering starts at 1 and takes the first free number, so gaps are filled: with P1 and
		// P3 present the result is P2.
		int i = 1;
		while (names.getDirect(prefix + i) != null)
			i++;
		return prefix + i;
	}

	/**
	 * Copies every entry of source into target. A name taken in target by another value gets a
	 * new name; the result maps such old names to the new ones, and is empty when none changed.
	 */
	public static Hashtable merge(PdfDictionary target, PdfDictionary source) throws PdfException {
		Hashtable map = new Hashtable();
		for (Enumeration e = source.keys(); e.hasMoreElements();) {
			String category = (String) e.nextElement();
			PdfObject from = source.get(category);
			// Entries that are not dictionaries, such as arrays, are copied only when target has
			// none; an existing one is kept.
			if (!(from instanceof PdfDictionary)) {
				if (target.getDirect(category) == null)
					target.put(category, source.getDirect(category));
				continue;
			}
			PdfDictionary to = (PdfDictionary) target.get(category);
			if (to == null) {
				to = new PdfDictionary();
				target.put(category, to);
			}
			// The same dictionary object on both sides has nothing to merge.
			if (to == from)
				continue;
			for (Enumeration n = ((PdfDictionary) from).keys(); n.hasMoreElements();) {
				String name = (String) n.nextElement();
				PdfObject value = ((PdfDictionary) from).getDirect(name);
				PdfObject existing = to.getDirect(name);
				if (existing == null) {
					to.put(name, value);
				} else if (existing != value && !existing.equals(value)) {
					String newName = uniqueName(to, name + "_"); //$NON-NLS-1$
					to.put(newName, value);
					map.put(name, newName);
				}
			}
		}
		return map;
	}

	/**
	 * The stream's decoded content with every name in the map replaced by its new name. Strings,
	 * comments and inline image data are copied unchanged. With no map the content is returned as
	 * it is.
	 */
	public static byte[] rewriteNames(Hashtable map, PdfStream stream) throws PdfException {
		byte[] data = stream.getData();
		if (map == null || map.isEmpty())
			return data;
		// Scans token by token, copying each token's bytes as read, so only names found in the map
		// change.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		int i = 0;
		while (i < data.length) {
			int start = i;
			int c = data[i] & 0xFF;
			if (c == '(') {
				// Literal strings may nest balanced parentheses and use backslash escapes, so the
				// scan counts depth and skips the byte after a backslash; the first '(' raises
				// depth to 1.
				int depth = 0;
				for (; i < data.length; i++) {
					if (data[i] == '\\')
						i++;
					else if (data[i] == '(')
						depth++;
					else if (data[i] == ')' && --depth == 0)
						break;
				}
				// Steps past the closing parenthesis so it is copied with the string.
				i++;
			} else if (c == '%') {
				// A comment runs to the end of its line; the line break itself is copied as a
				// separate token.
				while (i < data.length && data[i] != '\n' && data[i] != '\r')
					i++;
			} else if (c == '<') {
				i++;
				// '<<' is copied as a two-byte token; a single '<' starts a hex string that is
				// copied through its '>'.
				if (i < data.length && data[i] == '<')
					i++;
				else {
					while (i < data.length && data[i] != '>')
						i++;
					i++;
				}
			} else if (c == '/' || CharClasses.classes[c] == 0) {
				i++;
				while (i < data.length && CharClasses.classes[data[i] & 0xFF] == 0)
					i++;
				String token = new String(data, start, i - start);
				// The map is keyed without the slash. With the map F1 -> F1_1, '/F1 12 Tf' becomes
				// '/F1_1 12 Tf'; continue skips the copy below, so the old name is dropped.
				if (c == '/' && map.get(token.substring(1)) != null) {
					out.write('/');
					byte[] name = ((String) map.get(token.substring(1))).getBytes();
					out.write(name, 0, name.length);
					continue;
				}
				// After an ID operator the raw image bytes are copied wholesale, since they could
				// otherwise be misread as strings or names.
				if (token.equals("ID")) //$NON-NLS-1$
					i = skipInlineData(data, i);
			} else {
				i++;
			}
			// Unterminated strings or hex strings can move i past the end; the clamp keeps the
			// copy in bounds.
			i = Math.min(i, data.length);
			out.write(data, start, i - start);
		}
		return out.toByteArray();
	}

	/**
	 * The position after the inline image data that starts at i: just past an EI keyword that has
	 * white space before it and white space or the end after it.
	 */
	private static int skipInlineData(byte[] data, int i) {
		for (i++; i + 1 < data.length; i++) {
			if (data[i] == 'E' && data[i + 1] == 'I' && CharClasses.classes[data[i - 1] & 0xFF] == 1
					&& (i + 2 == data.length || CharClasses.classes[data[i + 2] & 0xFF] == 1))
				return i + 2;
		}
		// With no such EI the rest of the content counts as image data.
		return data.length;
	}

	/**
	 * Copies the attributes a page inherits from the page tree (Resources, MediaBox, CropBox,
	 * Rotate) into the page itself, so the page keeps them when it leaves its tree.
	 */
	public static void prepare(PdfDictionary pageDict) throws PdfException {
		for (int i = 0; i < inheritable.length; i++) {
			// Values already on the page, including those from an earlier prepare, are kept.
			if (pageDict.getDirect(inheritable[i]) != null)
				continue;
			PdfObject parent = pageDict.get("Parent"); //$NON-NLS-1$
			// Climbs the Parent chain and takes the nearest ancestor's value; the 64-level cap
			// ends the search on a cyclic chain.
			for (int depth = 0; parent instanceof PdfDictionary && depth < 64; depth++) {
				PdfObject value = ((PdfDictionary) parent).getDirect(inheritable[i]);
				if (value != null) {
					pageDict.put(inheritable[i], value);
					break;
				}
				parent = ((PdfDictionary) parent).get("Parent"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Adds the indirect XObjects of these resources to the table, keyed by the object each
	 * reference points to.
	 */
	public void collectRefs(Hashtable table) throws PdfException {
		addRefs(table, "XObject"); //$NON-NLS-1$
	}

	/**
	 * Adds the other indirect resources (fonts, graphics states, color spaces, patterns,
	 * shadings, properties) to the table, keyed by the object each reference points to.
	 */
	public void applyRefs(Hashtable table) throws PdfException {
		for (int i = 0; i < sharedCategories.length; i++)
			addRefs(table, sharedCategories[i]);
	}

	/**
	 * For each indirect XObject of these resources whose object is in the table (made by
	 * collectRefs on another document's pages), maps its reference to the table's reference, so
	 * a copy reuses the object already stored instead of storing it again.
	 */
	public void collectRefsInto(Hashtable table, Hashtable refs) throws PdfException {
		mapRefs(table, refs, "XObject"); //$NON-NLS-1$
	}

	/**
	 * As collectRefsInto, for the resources applyRefs collects.
	 */
	public void applyRefsInto(Hashtable table, Hashtable refs) throws PdfException {
		for (int i = 0; i < sharedCategories.length; i++)
			mapRefs(table, refs, sharedCategories[i]);
	}

	private void addRefs(Hashtable table, String category) throws PdfException {
		// Inherited first, own second: when both name the same object, the own reference is the
		// one left in the table.
		PdfDictionary[] all = { inherited, resources };
		for (int i = 0; i < all.length; i++) {
			PdfObject names = all[i] == null ? null : all[i].get(category);
			if (!(names instanceof PdfDictionary))
				continue;
			for (Enumeration e = ((PdfDictionary) names).keys(); e.hasMoreElements();) {
				PdfObject value = ((PdfDictionary) names).getDirect((String) e.nextElement());
				// Direct values and references that resolve to null are skipped.
				PdfObject target = value instanceof PdfObjectRef ? ((PdfObjectRef) value).resolve() : null;
				if (target != null)
					table.put(target, value);
			}
		}
	}

	private void mapRefs(Hashtable table, Hashtable refs, String category) throws PdfException {
		PdfDictionary[] all = { inherited, resources };
		for (int i = 0; i < all.length; i++) {
			PdfObject names = all[i] == null ? null : all[i].get(category);
			if (!(names instanceof PdfDictionary))
				continue;
			for (Enumeration e = ((PdfDictionary) names).keys(); e.hasMoreElements();) {
				PdfObject value = ((PdfDictionary) names).getDirect((String) e.nextElement());
				PdfObject target = value instanceof PdfObjectRef ? ((PdfObjectRef) value).resolve() : null;
				PdfObject stored = target == null ? null : (PdfObject) table.get(target);
				// Only references that differ from the stored one are mapped; a reference equal to
				// the stored one already points to it.
				if (stored != null && !stored.equals(value))
					refs.put(value, stored);
			}
		}
	}
}
