/*
 * Turns a shown string into codes with precomputed offsets along the text line, keeping a snapshot
 * of the graphics state while moving the live text matrix past the string. Render has the font
 * draw each code through its glyph transform with this object as the target, so drawGlyph fills,
 * strokes or clips according to the render mode. Text extraction and selection rebuild per-glyph
 * TextItems from the same offsets and snapshot, mapped through the caller's transform.
 */
package com.solvalio.render.operations;

import com.solvalio.render.GraphicsState;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;
import com.solvalio.render.TextState;
import com.solvalio.core.text.TextItem;
import com.solvalio.render.font.FontBase;
import com.solvalio.render.ops.TextElement;
import com.solvalio.render.target.RenderTarget;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.Vector;

/**
 * Shows a string (Tj, ' and "): each code's glyph is placed at its offset along the line, and the
 * text matrix of the live state moves past the string by the glyph widths and the character and
 * word spacing, scaled horizontally.
 */
public class ShowTextOperation extends TextElement implements RenderTarget {
	/**
	 * A copy taken before the text matrix advances, so glyph transforms start from the string's
	 * first position.
	 */
	private GraphicsState state;
	private OptionalContent optionalContent;
	private char[] codes;
	/**
	 * Each code's distance from the start of the string in text space: along x for horizontal
	 * fonts, along y (negative, downwards) for vertical ones.
	 */
	private double[] offsets;

	public ShowTextOperation(String text, GraphicsState state, OptionalContent oc) {
		// Copied before the translation at the end of the constructor; in the other order every
		// glyph would be placed after the string.
		this.state = new GraphicsState(state);
		optionalContent = oc;
		TextState ts = state.getTextState();
		FontBase font = ts.font;
		// Without a font no codes are made, so nothing is drawn and the translation below moves
		// the matrix by 0.
		codes = font == null ? new char[0] : font.toCodes(text.toCharArray());
		offsets = new double[codes.length];
		double position = 0;
		// Example: widths 5 and 6, no spacing and horizontal scale 0.5 give offsets 0 and 2.5, and
		// a final position of 5.5.
		for (int i = 0; i < codes.length; i++) {
			offsets[i] = position;
			// Word spacing applies only to code 32 and never in a type 0 font; e.g. charSpacing 1
			// and wordSpacing 2 give 3 for a space in a simple font.
			double spacing = ts.charSpacing + (codes[i] == 32 && font.getType() != 0 ? ts.wordSpacing : 0);
			// vertical writing advances down by the em; horizontal by the width
			if (font.isVertical())
				position += spacing - font.getScale();
			else
				position += (font.getGlyphWidth(codes[i]) + spacing) * ts.horizontalScale;
		}
		// This moves the caller's live state, which is how the next string or TJ part starts where
		// this one ends.
		if (font != null && font.isVertical())
			ts.textMatrix.translate(0, position);
		else
			ts.textMatrix.translate(position, 0);
	}

	/**
	 * Text space at the origin of a code, before the font's size: the CTM, the text matrix, the
	 * code's offset, the horizontal scaling and the rise.
	 */
	private AffineTransform glyphTransform(int i) {
		TextState ts = state.getTextState();
		AffineTransform at = new AffineTransform(state.getTransform());
		at.concatenate(ts.textMatrix);
		if (ts.font.isVertical())
			at.translate(-ts.font.getGlyphWidth(codes[i]) / 2, offsets[i] - 0.88 * ts.font.getScale());
		else
			at.translate(offsets[i], 0);
		// Horizontal scaling and rise come last, so they act in glyph space; the rise shifts y by
		// ts.rise.
		at.concatenate(new AffineTransform(ts.horizontalScale, 0, 0, 1, 0, ts.rise));
		return at;
	}

	public void render(RenderContext rc) {
		TextState ts = state.getTextState();
		// Mode 3 draws nothing and is left early; mode 7 still draws so its glyphs reach the text
		// clip.
		if (optionalContent != null && !optionalContent.isOn() || ts.renderMode == 3)
			return;
		// One stroke, built from the snapshot, serves every code.
		Stroke stroke = state.createStroke();
		for (int i = 0; i < codes.length; i++)
			ts.font.drawChars(new char[] { codes[i] }, rc, this, stroke, glyphTransform(i));
	}

	/**
	 * Each code's text with its box, from the descent to the ascent of the font size and as wide
	 * as its advance, mapped through the transform; codes without text are left out.
	 */
	private Vector glyphs(AffineTransform transform) {
		Vector glyphs = new Vector();
		FontBase font = state.getTextState().font;
		for (int i = 0; i < codes.length; i++) {
			String text = font.toUnicode(codes[i]);
			if (text == null || text.length() == 0)
				continue;
			AffineTransform at = new AffineTransform(transform);
			at.concatenate(glyphTransform(i));
			double size = font.getScale();
			// The box spans 0.2 of the size below the baseline to 0.8 above; e.g. size 10 and
			// width 6 give the rectangle from (0, -2) to (6, 8) before mapping.
			Rectangle2D box = at.createTransformedShape(new Rectangle2D.Double(0, -0.2 * size,
					font.getGlyphWidth(codes[i]), size)).getBounds2D();
			Point2D origin = at.transform(new Point2D.Double(), null);
			Point2D advance = at.deltaTransform(new Point2D.Double(font.getGlyphWidth(codes[i]), 0), null);
			// The angle is the direction of the mapped advance, then come its length and the
			// mapped length of a vertical vector of the font size.
			glyphs.addElement(new TextItem(text, box, origin.getX(), origin.getY(), Math.atan2(advance.getY(), advance
					.getX()), advance.distance(0, 0), at.deltaTransform(new Point2D.Double(0, size), null).distance(0, 0)));
		}
		return glyphs;
	}

	public void appendText(Vector textList, AffineTransform transform) {
		Vector glyphs = glyphs(transform);
		for (int i = 0; i < glyphs.size(); i++)
			TextItem.addGlyph(textList, (TextItem) glyphs.elementAt(i));
	}

	/**
	 * Adds the glyphs whose centre lies in the rectangle.
	 */
	public void collectSelection(Set selection, Rectangle2D rect, AffineTransform transform) {
		Vector glyphs = glyphs(transform);
		for (int i = 0; i < glyphs.size(); i++) {
			Rectangle2D box = ((TextItem) glyphs.elementAt(i)).getBounds();
			// Only the centre is tested, so a glyph partly inside the rectangle is selected only
			// when its centre falls within it.
			if (rect.contains(box.getCenterX(), box.getCenterY()))
				selection.add(glyphs.elementAt(i));
		}
	}

	/**
	 * Render modes: 0 fill, 1 stroke, 2 both, 3 neither; 4 to 7 the same and also add the glyph
	 * to the text clip.
	 */
	public void drawGlyph(RenderContext rc, Shape outline, Stroke stroke) {
		int mode = state.getTextState().renderMode;
		// Example: mode 6 gives 6 % 4 = 2, so the glyph is filled, stroked and added to the clip.
		if (mode % 4 == 0 || mode % 4 == 2)
			rc.fill(outline);
		if (mode % 4 == 1 || mode % 4 == 2)
			rc.stroke(outline, stroke);
		if (mode >= 4)
			rc.addTextClip(outline);
	}
}
