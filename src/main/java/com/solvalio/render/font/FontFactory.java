package com.solvalio.render.font;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;

/**
 * Makes the fonts text is shown in. Font programs are read with rendering; until then no font is
 * made and text is parsed without one.
 */
public class FontFactory {

	/**
	 * A built-in font by name, or null.
	 */
	public static FontBase createFont(String name, float size) {
		return null;
	}

	/**
	 * The font used in place of a missing one, labelled with what is missing.
	 */
	public static FontBase createFallbackFont(float size, String label) {
		return null;
	}

	/**
	 * The font for a Font resource dictionary at a size.
	 */
	public FontBase createFont(PdfDictionary font, float size, RenderContext rc, Resources resources)
			throws PdfException {
		return null;
	}
}
