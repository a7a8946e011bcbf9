/*
 * Creates the fonts text is drawn with. Named standard fonts and fallbacks are built directly.
 * Resource fonts are parsed once per dictionary, kept in a cache and derived to the requested size
 * on every call, so all sizes reuse one parsed font.
 */
package com.solvalio.render.font;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;

import java.util.Hashtable;

/**
 * Makes the fonts text is shown in, one per font dictionary, derived to each size asked for.
 */
public class FontFactory {
	private Hashtable fonts = new Hashtable();

	/**
	 * A standard font by name, or null.
	 */
	public static FontBase createFont(String name, float size) {
		return SimpleFont.isStandard(name) ? new SimpleFont(name).derive(size) : null;
	}

	/**
	 * The font used in place of a missing one, labelled with what is missing.
	 */
	public static FontBase createFallbackFont(float size, String label) {
		// The label becomes the font's name, so styleFont picks the Java style from the label
		// text.
		return new SimpleFont(label).derive(size);
	}

	/**
	 * The font for a Font resource dictionary at a size: Type0, Type3, or a simple font.
	 */
	public FontBase createFont(PdfDictionary font, float size, RenderContext rc, Resources resources)
			throws PdfException {
		// The cache holds base fonts that carry no size; derive makes the sized copy on every
		// call.
		FontBase base = (FontBase) fonts.get(font);
		if (base == null) {
			// The Subtype picks the class, and every other subtype, Type1 and TrueType included,
			// falls through to SimpleFont.
			if (font.get("Subtype").isName("Type0")) //$NON-NLS-1$ //$NON-NLS-2$
				base = new Type0Font(font);
			else if (font.get("Subtype").isName("Type3")) //$NON-NLS-1$ //$NON-NLS-2$
				base = new Type3Font(font, rc, resources);
			else
				base = new SimpleFont(font);
			fonts.put(font, base);
		}
		return base.derive(size);
	}
}
