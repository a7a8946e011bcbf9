/*
 * Stores a PDF dictionary as an insertion-ordered map from key names to values, with get resolving
 * references and getDirect not. On top of plain map access it offers graph operations for moving
 * objects between documents: mergeFrom fills in missing entries, copyOf deep-copies direct
 * structure, remapRefs rewrites references through a shared table while copying what they reach,
 * and putAsRef stores a value indirectly beside this dictionary. The table handed to remapRefs is
 * shared across the whole walk and gains entries as objects are copied.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Name keys (without the slash) to values, kept in the order they were put.
 */
public class PdfDictionary extends PdfContainer {
	/**
	 * Insertion order is the write order; putting an existing key keeps its first position.
	 */
	protected LinkedHashMap entries = new LinkedHashMap();

	public PdfDictionary() {
	}

	/**
	 * A shallow copy of another dictionary's entries.
	 */
	public PdfDictionary(PdfDictionary source) {
		// Values are shared with source, so changing a nested dictionary shows in both.
		entries.putAll(source.entries);
	}

	/**
	 * The value with an indirect reference resolved; null when the key is missing.
	 */
	public PdfObject get(String key) throws PdfException {
		PdfObject o = getDirect(key);
		return o instanceof PdfObjectRef ? ((PdfObjectRef)o).resolve() : o;
	}

	/**
	 * The value as stored, references unresolved.
	 */
	public PdfObject getDirect(String key) {
		return (PdfObject)entries.get(key);
	}

	public void put(String key, PdfObject value) {
		entries.put(key, value);
	}

	public void remove(String key) {
		entries.remove(key);
	}

	public int size() {
		return entries.size();
	}

	/**
	 * The keys at the time of the call, so the dictionary may change while they are read.
	 */
	public Enumeration keys() {
		// The snapshot lets remapRefs remove keys while iterating.
		return new Vector(entries.keySet()).elements();
	}

	public Enumeration elements() {
		return new Vector(entries.values()).elements();
	}

	/**
	 * Adds the entries of other that this dictionary lacks. Where both hold a dictionary under one
	 * key (the categories of a resource dictionary), the names missing here are added to it.
	 * References that map holds are replaced by their mapped reference.
	 */
	public void mergeFrom(PdfDictionary other, Hashtable map) throws PdfException {
		Enumeration keys = other.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// Resolved, so an entry stored here as a reference still counts as present.
			PdfObject mine = get(key);
			if (mine == null) {
				// The stored form is taken, keeping other's reference unless map replaces it.
				put(key, mapRef(other.getDirect(key), map));
				continue;
			}
			PdfObject theirs = other.get(key);
			// Only two plain dictionaries are merged, one level deep; a stream is a dictionary by
			// type but is never merged, and any other existing value is kept as it is.
			if (mine instanceof PdfStream || theirs instanceof PdfStream || !(mine instanceof PdfDictionary && theirs instanceof PdfDictionary))
				continue;
			Enumeration names = ((PdfDictionary)theirs).keys();
			while (names.hasMoreElements()) {
				String name = (String)names.nextElement();
				// Names already here win, so on a clash this dictionary's entry keeps its meaning.
				if (((PdfDictionary)mine).getDirect(name) == null)
					((PdfDictionary)mine).put(name, mapRef(((PdfDictionary)theirs).getDirect(name), map));
			}
		}
	}

	private static PdfObject mapRef(PdfObject o, Hashtable map) {
		// Non-references, a null map and unmapped references pass through unchanged.
		return o instanceof PdfObjectRef && map != null && map.get(o) != null ? (PdfObject)map.get(o) : o;
	}

	/**
	 * A copy to store elsewhere: the entries, and the dictionaries and arrays held directly, are
	 * copied; references are kept. A stream copy shares the data.
	 */
	public PdfObject getObject() {
		return copyOf(this);
	}

	/**
	 * References are not followed, so the copy stops at indirect objects and cycles through
	 * references cannot recurse forever; the copy has no reference of its own.
	 */
	private static PdfObject copyOf(PdfObject o) {
		if (o instanceof PdfDictionary) {
			// Checked before the array case, and a stream is tested first since it is also a
			// dictionary.
			PdfDictionary d = o instanceof PdfStream ? new PdfStream() : new PdfDictionary();
			Enumeration keys = ((PdfDictionary)o).keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				d.put(key, copyOf(((PdfDictionary)o).getDirect(key)));
			}
			if (o instanceof PdfStream)
				((PdfStream)d).setRawData(((PdfStream)o).getRawData());
			return d;
		}
		if (o instanceof PdfArray) {
			PdfArray a = new PdfArray();
			for (int i = 0; i < ((PdfArray)o).size(); i++)
				a.add(copyOf(((PdfArray)o).getDirect(i)));
			return a;
		}
		return o;
	}

	/**
	 * Replaces the references that refs maps, here and in everything this dictionary reaches. An
	 * object reached through a reference refs lacks is copied and the copy is changed instead, so
	 * the source objects stay as they are: a dictionary copy enters refs under a PdfPlaceholder
	 * until it is stored, an array or a simple value is put in directly. A page, page tree node or
	 * catalog that refs lacks becomes null, so only mapped pages are carried over.
	 */
	public void remapRefs(Hashtable refs) throws PdfException {
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			PdfObject value = remap(getDirect(key), refs);
			// A PdfNull result drops the value, so the key is removed rather than set.
			if (value instanceof PdfNull)
				remove(key);
			else
				put(key, value);
		}
	}

	private static PdfObject remap(PdfObject o, Hashtable refs) throws PdfException {
		// A placeholder met again becomes the real reference once its dictionary is stored.
		if (o instanceof PdfPlaceholder)
			return stored((PdfPlaceholder)o);
		if (o instanceof PdfObjectRef) {
			PdfObject mapped = (PdfObject)refs.get(o);
			if (mapped instanceof PdfPlaceholder)
				return stored((PdfPlaceholder)mapped);
			if (mapped != null)
				return mapped;
			// Unmapped: follow the reference and decide by what it points at.
			PdfObject target = ((PdfObjectRef)o).resolve();
			if (target instanceof PdfDictionary) {
				PdfObject type = ((PdfDictionary)target).get("Type"); //$NON-NLS-1$
				// Pages, page tree nodes and the catalog are never copied by this walk.
				if (type != null && (type.isName("Page") || type.isName("Pages") || type.isName("Catalog"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return new PdfNull();
				PdfDictionary copy = (PdfDictionary)copyOf(target);
				PdfPlaceholder placeholder = new PdfPlaceholder(copy);
				// Entered into refs before recursing, so a cycle back to this reference finds the
				// placeholder and stops.
				refs.put(o, placeholder);
				copy.remapRefs(refs);
				return placeholder;
			}
			if (target instanceof PdfArray)
				return remap(copyOf(target), refs);
			// A dangling reference becomes PdfNull, which a dictionary drops but an array keeps as
			// an item.
			return target == null ? new PdfNull() : target;
		}
		// Direct dictionaries and arrays are changed in place.
		if (o instanceof PdfDictionary) {
			((PdfDictionary)o).remapRefs(refs);
		} else if (o instanceof PdfArray) {
			PdfArray a = (PdfArray)o;
			for (int i = 0; i < a.size(); i++)
				a.set(i, remap(a.getDirect(i), refs));
		}
		return o;
	}

	/**
	 * The reference of a placeholder's dictionary once that is stored, else the placeholder.
	 */
	private static PdfObjectRef stored(PdfPlaceholder placeholder) {
		// Before the dictionary is stored it has no reference, and the placeholder itself is
		// returned again.
		PdfObjectRef ref = ((PdfDictionary)placeholder.resolve()).getRef();
		return ref != null ? ref : placeholder;
	}

	/**
	 * Stores obj in the table this dictionary is stored in, with what it reaches in other tables,
	 * and puts its reference under key. An object already stored there keeps its reference.
	 */
	public PdfObjectRef putAsRef(String key, PdfObject obj) throws PdfException {
		// Needs a table to store into, which only a dictionary already stored indirectly has.
		if (reference == null || reference.getOwner() == null)
			throw new PdfException("Not an indirect dictionary: " + key); //$NON-NLS-1$
		PdfObjectRef ref = obj instanceof PdfContainer ? ((PdfContainer)obj).getRef() : null;
		// An object not stored, or stored in another table, is added to this one and gets a new
		// reference; a non-container is always added.
		if (ref == null || ref.getOwner() != reference.getOwner())
			ref = reference.getOwner().addResolvedObject(obj);
		put(key, ref);
		return ref;
	}

	public void decrypt(Decryptor crypt, int num, int gen) throws PdfException {
		Enumeration e = elements();
		while (e.hasMoreElements())
			((PdfObject)e.nextElement()).decrypt(crypt, num, gen);
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException {
		out.write("<<"); //$NON-NLS-1$
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// Keys are names and are never encrypted, so no decryptor is passed.
			new PdfName(key).writeTo(out, null, num, gen);
			out.write(" "); //$NON-NLS-1$
			getDirect(key).writeTo(out, encrypted ? crypt : null, num, gen);
		}
		out.write(">>"); //$NON-NLS-1$
	}
}
