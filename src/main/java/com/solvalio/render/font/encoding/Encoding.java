/*
 * Turns characters into font codes, either as an array of codes or as the bytes to show.
 */
package com.solvalio.render.font.encoding;

/**
 * A font encoding: maps characters to the codes the font uses.
 */
public interface Encoding {
	char[] encode(char[] chars);

	/**
	 * The codes for a string, for vertical writing when vertical is set.
	 */
	byte[] encode(String string, boolean vertical);
}
