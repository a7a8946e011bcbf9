/*
 * Implements AWT FontMetrics on top of a Font and a FontRenderContext, so text can be measured
 * without a graphics device. Ascent, descent and leading are measured once, in the constructor,
 * from the line metrics of characters 0 to 255 and truncated to int. The maximum variants return
 * those same values. Widths are measured on each call from string bounds and are also truncated,
 * so a width of 7.9 reports 7.
 */
package com.solvalio.pdf.writer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

public class FontMetricsImpl extends FontMetrics
{
	private Font font;
	private FontRenderContext renderContext;
	private int ascent;
	private int descent;
	private int leading;

	private static final char [] allChars = new char[256];

	static
	{
		for(int i=0;i<256;i++)
			allChars[i] = (char)i;
	}

	public FontMetricsImpl(Font font, FontRenderContext renderContext)
	{
		super(font);

		this.font = font;
		this.renderContext = renderContext;
		
		LineMetrics lm = font.getLineMetrics(allChars, 0, allChars.length, renderContext);
		
		ascent = (int)lm.getAscent();
		descent = (int)lm.getDescent();
		leading = (int)lm.getLeading();
	}

	public int stringWidth(String str)
	{
		return (int)font.getStringBounds(str, renderContext).getWidth();
	}

	public int getAscent()
	{
		return ascent;
	}

	public int getMaxAscent()
	{
		return ascent;
	}

	public int getDescent()
	{
		return descent;
	}

	public int getMaxDescent()
	{
		return descent;
	}

	public int getLeading()
	{
		return leading;
	}

	public int getMaxAdvance()
	{
		return (int)font.getMaxCharBounds(renderContext).getWidth();
	}
	
	public int charWidth(char ch)
	{
		return (int)font.getStringBounds(new Character(ch).toString(), renderContext).getWidth();
	}

	/**
	 * The end index passed is offset plus len, so offset 2 with len 3 measures characters 2 to 4.
	 */
	public int charsWidth(char[] data, int offset, int len)
	{
		return (int)font.getStringBounds(data, offset, offset+len, renderContext).getWidth();
	}
}
