/*
 * Tells a decoder the wanted output size and receives the decoded image back.
 */
package com.solvalio.i.jpeg;

import java.awt.image.BufferedImage;

/**
 * Asks a decoder for at least a given output size and receives the decoded image.
 */
public interface ResizeListener {
	int getWidth();

	int getHeight();

	void onResize(BufferedImage image);
}
