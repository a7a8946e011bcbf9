/*
 * Draws one line of text in a Java font at an integer page point, centring it when asked, and
 * restores the graphics transform afterwards. Subclasses that carry page strings override render,
 * appendText and collectSelection; the base versions of the latter two add nothing.
 */
package com.solvalio.render.ops;

import com.solvalio.render.RenderContext;
import com.solvalio.render.operations.ContentOperation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.Vector;

/**
 * A content element that carries text. This class itself is a line of text drawn in a Java font
 * at a point of page space (y up), such as the message shown in place of a page that could not be
 * parsed; the operations that show a page's strings extend it.
 */
public class TextElement implements ContentOperation {
	private String text;
	private int x;
	private int y;
	private Font font;
	private Color color;
	private int alignment;

	/**
	 * Leaves every field null or zero; the subclasses shown override render and never use them.
	 */
	protected TextElement() {
	}

	/**
	 * Alignment 0 centres the text on x; any other value starts it at x.
	 */
	public TextElement(String text, int x, int y, Font font, Color color, int alignment) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.font = font;
		this.color = color;
		this.alignment = alignment;
	}

	public void render(RenderContext rc) {
		Graphics2D g = rc.graphics;
		// Saved so the translate and flip below do not carry over into later drawing.
		AffineTransform saved = g.getTransform();
		g.translate(x, y);
		// page space has y up; flip back so the glyphs stand upright
		g.scale(1, -1);
		g.setFont(font);
		g.setColor(color);
		double dx = 0;
		if (alignment == 0) {
			// Example: a string 80 units wide starts at dx = -40, which centres it on x.
			dx = -font.getStringBounds(text, g.getFontRenderContext()).getWidth() / 2;
		}
		// The baseline lies at page y, and after the flip the glyphs read upright.
		g.drawString(text, (float) dx, 0);
		g.setTransform(saved);
	}

	/**
	 * Adds this element's text, placed through the transform, to the list. A message line is not
	 * page text, so nothing is added here.
	 */
	public void appendText(Vector textList, AffineTransform transform) {
	}

	/**
	 * Adds the characters inside the rectangle to the selection. A message line holds no
	 * selectable characters.
	 */
	public void collectSelection(Set selection, Rectangle2D rect, AffineTransform transform) {
	}
}
