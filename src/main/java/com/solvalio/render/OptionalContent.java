/*
 * Decides whether content marked with an OC dictionary is drawn. It looks each group up in the
 * document's registry of optional content groups and, for a membership dictionary, combines the
 * groups' states by its policy.
 */
package com.solvalio.render;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.util.OptionalContentGroup;
import com.solvalio.render.core.ObjectRegistry;

/**
 * The optional content group or membership dictionary that controls a piece of content.
 */
public class OptionalContent {
	private PdfDictionary dictionary;
	private ObjectRegistry config;

	public OptionalContent(PdfDictionary dictionary, ObjectRegistry config) {
		this.dictionary = dictionary;
		this.config = config;
	}

	/**
	 * Whether the content is drawn. A group is on unless the document's default configuration
	 * turns it off (its OFF array, or BaseState OFF without the group in ON). A membership
	 * dictionary (OCMD) applies its policy P, AnyOn by default, AllOn, AnyOff or AllOff, to its
	 * OCGs, and is on when it names none. Without a configuration everything is on.
	 */
	public boolean isOn() {
		if (config == null)
			return true;
		try {
			// Anything without Type OCMD, whatever its Type, is looked up as a single group.
			if (dictionary.get("Type") == null || !dictionary.get("Type").isName("OCMD")) //$NON-NLS-1$ //$NON-NLS-2$
				return isOn(dictionary);
			PdfObject ocgs = dictionary.get("OCGs"); //$NON-NLS-1$
			int count = 0;
			int on = 0;
			// OCGs may be one group dictionary or an array of them; array entries that are not
			// dictionaries are not counted.
			if (ocgs instanceof PdfDictionary) {
				count = 1;
				on = isOn((PdfDictionary) ocgs) ? 1 : 0;
			} else if (ocgs instanceof PdfArray) {
				for (int i = 0; i < ((PdfArray) ocgs).size(); i++) {
					PdfObject ocg = ((PdfArray) ocgs).get(i);
					if (ocg instanceof PdfDictionary) {
						count++;
						on += isOn((PdfDictionary) ocg) ? 1 : 0;
					}
				}
			}
			PdfObject policy = dictionary.get("P"); //$NON-NLS-1$
			// A missing or unknown P counts as AnyOn: with 3 groups of which 2 are on, AllOn gives
			// false, AnyOff true, AllOff false and AnyOn true.
			if (count == 0)
				return true;
			if (policy != null && policy.isName("AllOn")) //$NON-NLS-1$
				return on == count;
			if (policy != null && policy.isName("AnyOff")) //$NON-NLS-1$
				return on < count;
			if (policy != null && policy.isName("AllOff")) //$NON-NLS-1$
				return on == 0;
			return on > 0;
		} catch (PdfException e) {
			// A dictionary that cannot be read leaves the content visible.
			return true;
		}
	}

	private boolean isOn(PdfDictionary ocg) {
		OptionalContentGroup group = config.getGroup(ocg);
		// A group that the registry does not know is treated as on.
		return group == null || group.isOn();
	}
}
