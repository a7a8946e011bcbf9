/*
 * Builds page text from the bottom up: addGlyph collects glyph items into line items, getText
 * assembles a line's text when it is needed, getWords splits a line, and toBlocks groups lines.
 * Positions are kept in a frame turned to the direction of writing, with the baseline across it
 * and start and end along it, so lines of rotated text compare like horizontal ones. text and
 * owners are rebuilt together whenever text is null, and addGlyph sets text to null after each
 * insertion.
 */
package com.solvalio.core.text;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Text with its bounds on the page as shown (y down): a glyph, or a line of glyphs on one baseline
 * with a space where the gap between two glyphs calls for one, or a word, a block or a search hit
 * taken from lines. A line runs in its glyphs' direction, so turned text keeps its own lines.
 * Items order as they are read: by baseline, then from left to right.
 */
public class TextItem implements Comparable {
	private String text;
	private Rectangle2D bounds;
	/** The baseline's distance from the origin across the direction of writing. */
	private double baseline;
	private double angle;
	/** Where the item starts and ends along the direction of writing. */
	private double start;
	private double end;
	private double size;
	/** A line's glyphs from left to right; null for other items. */
	private Vector glyphs;
	/** For each character of a line's text, the glyph it comes from, or null for an added space. */
	private Vector owners;

	public TextItem(String text, Rectangle2D bounds, double baseline) {
		this.text = text;
		this.bounds = bounds;
		this.baseline = baseline;
	}

	/**
	 * A glyph with its origin, direction of writing (radians, y down), advance and font size, all
	 * on the page as shown.
	 */
	public TextItem(String text, Rectangle2D bounds, double x, double y, double angle, double advance, double size) {
		// Rotates the origin into the frame of writing: at angle 0 the baseline is y and start is
		// x; at angle pi/2 the baseline is -x and start is y.
		this(text, bounds, y * Math.cos(angle) - x * Math.sin(angle));
		this.angle = angle;
		start = x * Math.cos(angle) + y * Math.sin(angle);
		end = start + advance;
		this.size = size;
	}

	public String getText() {
		if (text == null) {
			StringBuffer sb = new StringBuffer();
			owners = new Vector();
			TextItem previous = null;
			for (int i = 0; i < glyphs.size(); i++) {
				TextItem glyph = (TextItem) glyphs.elementAt(i);
				// A space goes in when the gap is more than 0.15 of the font size and neither
				// glyph already has one at that edge; at size 10 a gap of 2 adds a space and a gap
				// of 1 does not.
				if (previous != null && glyph.start - previous.end > 0.15 * glyph.size
						&& !previous.text.endsWith(" ") && !glyph.text.startsWith(" ")) { //$NON-NLS-1$ //$NON-NLS-2$
					sb.append(' ');
					owners.addElement(null);
				}
				sb.append(glyph.text);
				for (int j = 0; j < glyph.text.length(); j++)
					owners.addElement(glyph);
				previous = glyph;
			}
			text = sb.toString();
		}
		return text;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	public String toString() {
		return getText();
	}

	public int compareTo(Object o) {
		TextItem other = (TextItem) o;
		// Items on different lines order by baseline alone; items within the baseline tolerance
		// order by start.
		if (!sameLine(other))
			return baseline < other.baseline ? -1 : 1;
		return Double.compare(start, other.start);
	}

	private boolean sameLine(TextItem other) {
		// The same line means angles within 0.01 radians and baselines within 0.3 of the smaller
		// size, for example 3 units for sizes 10 and 12.
		return Math.abs(angle - other.angle) < 0.01
				&& Math.abs(baseline - other.baseline) <= 0.3 * Math.min(size, other.size);
	}

	/**
	 * Adds a glyph to the line of the list whose baseline it shares, or starts a new line. A glyph
	 * drawn again on top of an equal one (as for a bold effect) is left out.
	 */
	public static void addGlyph(Vector lines, TextItem glyph) {
		for (int i = 0; i < lines.size(); i++) {
			TextItem line = (TextItem) lines.elementAt(i);
			if (line.sameLine(glyph)) {
				int at = line.glyphs.size();
				// Steps back from the end to the last glyph that does not start after the new one,
				// so the list stays sorted by start and a glyph arriving in order costs one check.
				while (at > 0 && ((TextItem) line.glyphs.elementAt(at - 1)).start > glyph.start)
					at--;
				if (at > 0 && isRepeat((TextItem) line.glyphs.elementAt(at - 1), glyph))
					return;
				line.glyphs.insertElementAt(glyph, at);
				line.bounds = line.bounds.createUnion(glyph.bounds);
				// The line's size stays that of its first glyph, so later sameLine checks against
				// this line use that size.
				line.start = Math.min(line.start, glyph.start);
				line.text = null;
				return;
			}
		}
		TextItem line = new TextItem(null, glyph.bounds, glyph.baseline);
		line.angle = glyph.angle;
		line.start = glyph.start;
		line.size = glyph.size;
		line.glyphs = new Vector();
		line.glyphs.addElement(glyph);
		lines.addElement(line);
	}

	private static boolean isRepeat(TextItem a, TextItem b) {
		// A repeat has the same text and a start less than 0.1 of the size away, which is under
		// 1.2 units at size 12.
		return a.text.equals(b.text) && Math.abs(a.start - b.start) < 0.1 * b.size;
	}

	/**
	 * The characters start to end of a line's text, with the bounds of their glyphs.
	 */
	public TextItem part(int start, int end) {
		// getText has to run first so that owners exists and matches the text; an added space has
		// no owner and so adds no bounds, and a part made only of such spaces takes the whole
		// line's bounds.
		getText();
		Rectangle2D union = null;
		for (int i = start; i < end; i++) {
			TextItem glyph = (TextItem) owners.elementAt(i);
			if (glyph != null)
				union = union == null ? glyph.bounds : union.createUnion(glyph.bounds);
		}
		return new TextItem(text.substring(start, end), union == null ? bounds : union, baseline);
	}

	/**
	 * The words of a line: its runs of characters between white space.
	 */
	public Vector getWords() {
		Vector words = new Vector();
		String s = getText();
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				int end = i;
				while (end < s.length() && !Character.isWhitespace(s.charAt(end)))
					end++;
				words.addElement(part(i, end));
				// Jumping to end skips the word, and the loop's increment then steps past the
				// white space that stopped it.
				i = end;
			}
		}
		return words;
	}

	/**
	 * The blocks of lines in reading order: a block ends where the gap to the next line is larger
	 * than the line's height. A block's text has a line break between its lines.
	 */
	public static Vector toBlocks(Vector lines) {
		Vector blocks = new Vector();
		TextItem block = null;
		TextItem previous = null;
		for (int i = 0; i < lines.size(); i++) {
			TextItem line = (TextItem) lines.elementAt(i);
			if (block == null || line.bounds.getY() - previous.bounds.getMaxY() > previous.bounds.getHeight()) {
				block = new TextItem(line.getText(), line.bounds, line.baseline);
				blocks.addElement(block);
			} else {
				block.text = block.text + '\n' + line.getText();
				block.bounds = block.bounds.createUnion(line.bounds);
			}
			previous = line;
		}
		return blocks;
	}
}
