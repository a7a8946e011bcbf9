/*
 * Keeps the optional content groups both in a list, for access by index, and in a table keyed by
 * OCG dictionary, for lookup; register fills both. setRoot registers each group the catalog lists,
 * with its starting state read from the default configuration.
 */
package com.solvalio.render.core;

import com.solvalio.pdf.OptionalGroup;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.OptionalContentGroup;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The optional content groups (layers) of a document, in the order they were registered, each
 * known by its OCG dictionary.
 */
public class ObjectRegistry {
	private Vector groups = new Vector();
	private Hashtable groupsByDict = new Hashtable();

	/**
	 * Registers the groups the catalog's OCProperties lists. A group is off when the default
	 * configuration's OFF array lists it, or its BaseState is OFF and its ON array does not.
	 */
	public void setRoot(PdfDictionary catalog) throws PdfException {
		PdfObject properties = catalog.get("OCProperties"); //$NON-NLS-1$
		if (!(properties instanceof PdfDictionary)) {
			return;
		}
		PdfObject ocgs = ((PdfDictionary)properties).get("OCGs"); //$NON-NLS-1$
		if (!(ocgs instanceof PdfArray)) {
			return;
		}

		// Without a D dictionary, every group starts on.
		PdfObject config = ((PdfDictionary)properties).get("D"); //$NON-NLS-1$
		PdfArray on = null;
		PdfArray off = null;
		boolean baseOn = true;
		if (config instanceof PdfDictionary) {
			PdfDictionary d = (PdfDictionary)config;
			on = d.get("ON") instanceof PdfArray ? (PdfArray)d.get("ON") : null; //$NON-NLS-1$ //$NON-NLS-2$
			off = d.get("OFF") instanceof PdfArray ? (PdfArray)d.get("OFF") : null; //$NON-NLS-1$ //$NON-NLS-2$
			// Any BaseState other than OFF, Unchanged included, counts as on.
			baseOn = d.get("BaseState") == null || !d.get("BaseState").isName("OFF"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		for (int i = 0; i < ((PdfArray)ocgs).size(); i++) {
			// getDirect keeps the entry as stored, which must be a reference for the state
			// matching; get supplies the dictionary.
			PdfObject ref = ((PdfArray)ocgs).getDirect(i);
			PdfObject ocg = ((PdfArray)ocgs).get(i);
			// A group whose dictionary is already registered is skipped, so a group listed twice,
			// or a second call to setRoot, adds no duplicate.
			if (!(ref instanceof PdfObjectRef) || !(ocg instanceof PdfDictionary) || groupsByDict.containsKey(ocg)) {
				continue;
			}
			PdfObject name = ((PdfDictionary)ocg).get("Name"); //$NON-NLS-1$
			// Example: BaseState OFF with the group in ON gives 1; BaseState ON with the group in
			// OFF gives 0, and ON is then not read.
			boolean state = baseOn ? !contains(off, ref) : contains(on, ref);
			register((PdfDictionary)ocg, new OptionalContentGroup((PdfObjectRef)ref,
					name instanceof PdfString ? ((PdfString)name).getValue() : null, state ? 1 : 0));
		}
	}

	private static boolean contains(PdfArray array, PdfObject ref) {
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				// References are matched by equals, so an entry written inline in ON or OFF never
				// matches.
				if (ref.equals(array.getDirect(i))) {
					return true;
				}
			}
		}
		return false;
	}

	public void register(PdfDictionary ocg, OptionalContentGroup group) {
		// Does not check for an earlier entry; setRoot does that before calling.
		groups.add(group);
		groupsByDict.put(ocg, group);
	}

	/**
	 * The group registered for an OCG dictionary; null when there is none.
	 */
	public OptionalContentGroup getGroup(PdfDictionary ocg) {
		return (OptionalContentGroup)groupsByDict.get(ocg);
	}

	public int getCount() {
		return groups.size();
	}

	/**
	 * The group registered at the index, 0 to getCount() - 1.
	 */
	public OptionalGroup getGroup(int index) {
		// Vector.get throws ArrayIndexOutOfBoundsException outside that range.
		return (OptionalGroup)groups.get(index);
	}
}
