/*
 * Draws text in a font whose glyphs are small content streams. The constructor reads FontMatrix,
 * scales the widths by it, and parses every CharProcs entry into a list of operations keyed by
 * glyph name. Later, drawChars looks up each code's name through the encoding. It runs the stored
 * operations under adjustTransform and moves on by the glyph width.
 */
package com.solvalio.render.font;

import com.solvalio.content.ContentStreamParser;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.render.operations.ContentOperation;
import com.solvalio.render.target.RenderTarget;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Type3 font: each glyph is a content stream (CharProcs) drawn in glyph space, which FontMatrix
 * maps to text space. Codes name their glyph procedure through the encoding's Differences.
 */
public class Type3Font extends SimpleFont {
	/**
	 * This default is kept when FontMatrix is absent or does not hold six numbers; with it, 1000
	 * glyph units make one text unit.
	 */
	private AffineTransform fontMatrix = new AffineTransform(0.001, 0, 0, 0.001, 0, 0);
	private Hashtable procs = new Hashtable();

	/**
	 * The glyph procedures are parsed at once, with the font's Resources or else those of the
	 * content that uses the font.
	 */
	public Type3Font(PdfDictionary font, RenderContext rc, Resources resources) throws PdfException {
		super(font);
		PdfObject m = font.get("FontMatrix"); //$NON-NLS-1$
		if (m instanceof PdfArray && ((PdfArray) m).size() == 6) {
			double[] v = new double[6];
			for (int i = 0; i < 6; i++)
				v[i] = GeometryUtil.toDouble(((PdfArray) m).get(i));
			fontMatrix = new AffineTransform(v);
		}
		// The factor is 1 for the default matrix and 2 for a matrix whose x scale is 0.002.
		readWidths(font, fontMatrix.getScaleX() * 1000);
		PdfDictionary own = (PdfDictionary) font.get("Resources"); //$NON-NLS-1$
		Resources glyphResources = own == null ? resources : new Resources(null, own);
		PdfDictionary charProcs = (PdfDictionary) font.get("CharProcs"); //$NON-NLS-1$
		for (Enumeration e = charProcs.keys(); e.hasMoreElements();) {
			String glyph = (String) e.nextElement();
			Vector content = new Vector();
			content.addElement(charProcs.get(glyph));
			ContentStreamParser parser = new ContentStreamParser(glyphResources, rc);
			parser.parse(content, null);
			procs.put(glyph, parser.getOperations());
		}
	}

	/**
	 * Runs each code's glyph procedure under the glyph space transform; the procedures paint with
	 * the current colours.
	 */
	public double drawChars(char[] chars, RenderContext rcontext, RenderTarget rtarget, Stroke strokePattern,
			AffineTransform textMatrix) {
		double advance = 0;
		for (int i = 0; i < chars.length; i++) {
			String glyph = encoding.getName(chars[i]);
			Vector ops = glyph == null ? null : (Vector) procs.get(glyph);
			if (ops != null) {
				AffineTransform at = new AffineTransform(textMatrix);
				// Each glyph starts at the sum of the widths before it; a code with no procedure
				// still moves the following glyphs along.
				at.translate(advance, 0);
				// Saving and restoring around each glyph keeps its transform, and any state its
				// procedure sets, from reaching the next glyph.
				rcontext.saveState();
				rcontext.graphics.transform(adjustTransform(at));
				for (int j = 0; j < ops.size(); j++)
					((ContentOperation) ops.elementAt(j)).render(rcontext);
				rcontext.restoreState();
			}
			advance += getGlyphWidth(chars[i]);
		}
		return advance;
	}

	public double getGlyphWidth(char c) {
		return getCharWidth(c, 0);
	}

	/**
	 * Text space to glyph space: the font size, then FontMatrix.
	 */
	public AffineTransform adjustTransform(AffineTransform at) {
		AffineTransform glyphSpace = new AffineTransform(at);
		// Example: with size 12 and the default matrix, the glyph point (1000, 0) lands at (12, 0)
		// in text space.
		glyphSpace.scale(size, size);
		glyphSpace.concatenate(fontMatrix);
		return glyphSpace;
	}

	public int getType() {
		return 3;
	}
}
