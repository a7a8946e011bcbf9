package com.solvalio.render.font;

import com.solvalio.core.text.TextSearch;
import com.solvalio.render.RenderContext;
import com.solvalio.render.font.encoding.Encoding;
import com.solvalio.render.target.RenderTarget;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Base for fonts. Widths are kept in thousandths of the em.
 */
public abstract class FontBase {

	protected Encoding fontEncoding;
	protected String fontName;
	protected FontDescriptor descriptor;
	protected int firstChar;
	protected int lastChar;
	protected double[] widths;
	protected int defaultWidth = -1;
	
	public static final int DEFAULT_FLAG = 1;
	private boolean vertical = false;
	
	protected FontBase(String name, Encoding encoding) {
		fontEncoding = encoding;
		fontName = name;
	}
	
	public abstract FontBase derive(float size);
	
	public String getName() {
		return fontName;
	}

	public Encoding getEncoding() {
		return fontEncoding;
	}
	
	/**
	 * Widths are divided by 1000, so 500 becomes 0.5, and index 0 is firstChar. A null array keeps
	 * the previous widths.
	 */
	public void setWidthTable(int firstChar, int lastChar, double[] widths) {
		this.firstChar = firstChar;
		this.lastChar = lastChar;
		if (widths != null) {
			this.widths = new double[widths.length];
			for (int i = 0; i < widths.length; i++) {
				this.widths[i] = widths[i] / 1000;
			}
		}
	}
	
	public void setDefaultWidth(int width) {
		defaultWidth = width;
	}

	/**
	 * The codes of a shown string, one per byte; a composite font reads them through its CMap.
	 */
	public char[] toCodes(char[] bytes) {
		return bytes;
	}

	/**
	 * The text a code stands for, or null when the font cannot tell.
	 */
	public String toUnicode(char code) {
		return null;
	}

	public char[] encodeChars(char[] chars) {
		if (fontEncoding == null) {
			return chars;
		}
		
		return fontEncoding.encode(chars);
	}

	public void setDescriptor(FontDescriptor desc) {
		descriptor = desc;
	}
	
	public FontDescriptor getDescriptor() {
		return descriptor;
	}
	
	public abstract float getScale();
	
	public abstract double drawChars(char[] chars, RenderContext rcontext, RenderTarget rtarget, 
			Stroke strokePattern, AffineTransform textMatrix );

	public abstract double measureChars(char[] chars, RenderTarget rtarget);

	public abstract double getGlyphWidth(char c);
	
	public abstract double getAscent();
	public abstract double getDescent();
	public abstract double getLineHeight();

	public abstract AffineTransform adjustTransform(AffineTransform at);
	public abstract int getType();
	
	public abstract TextSearch search(char[] characters, RenderTarget tgt);
	
	/**
	 * A code outside firstChar..lastChar, or past the end of a shorter widths array, uses
	 * defaultWidth when one is set, otherwise unmappedWidth. Example: default 600 at scale 12
	 * gives 7.2.
	 */
	protected double getCharWidth(char c, double unmappedWidth) {
		if (widths == null) {
			return unmappedWidth;
		} else if (c < firstChar || c > lastChar || c - firstChar >= widths.length) {
			if (defaultWidth != -1) {
				return defaultWidth * getScale() / 1000f;
			}
		} else {
			return widths[c - firstChar] * getScale();
		}
		
		return unmappedWidth;
	}
	
	/**
	 * Returns 0 when there are neither widths nor a default width.
	 */
	public double getAverageWidth() {
		if (widths == null) {
			if (defaultWidth != -1) {
				return defaultWidth * getScale() / 1000f;
			}
			return 0;
		}
		
		double avg = 0;
		for (int i = 0; i < widths.length; i++) {
			avg += widths[i];
		}
		
		avg = avg * getScale() / widths.length;	
		return avg;
	}
	
	public boolean isVertical() {
		return vertical;
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	/**
	 * Returns null when no encoding is set.
	 */
	public byte[] encodeString(String string, boolean vertical) {
		if (fontEncoding != null) {
			return fontEncoding.encode(string, vertical);
		}
		
		return null;
	}
}
