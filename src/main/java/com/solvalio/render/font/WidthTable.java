/*
 * Maps character codes to widths in thousandths of the em, scaled by font size; a missing code
 * uses the default. For example, 500 at size 12 gives 6.0.
 */
package com.solvalio.render.font;

import java.util.Hashtable;

public class WidthTable {

	private Hashtable widthMap = new Hashtable();
	private float defaultWidth;
	
	public WidthTable(int defaultWidth) {
		this.defaultWidth = defaultWidth;
	}
	
	public void put(int code, int width) {
		widthMap.put(new Integer(code), new Integer(width));
	}
	
	public double getWidth(int code, float fontSize) {
		Integer width = (Integer) widthMap.get(new Integer(code));
		if (width == null) {
			return defaultWidth * fontSize / 1000f;
		}
		
		return width.intValue() * fontSize / 1000f;
	}
}
