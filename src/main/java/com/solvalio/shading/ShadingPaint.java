/*
 * Base for paints that draw themselves through fillShape instead of through Java2D's PaintContext.
 * createContext throws in debug mode and otherwise yields a plain black context, so a subclass set
 * with Graphics2D.setPaint fills black outside debug mode. Transparency is reported as TRANSLUCENT
 * for every subclass.
 */
package com.solvalio.shading;

import com.solvalio.license.LicenseValidator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public abstract class ShadingPaint implements Paint {
	protected static final String coordsKey = "Coords";
	protected static final String domainKey = "Domain";
	protected static final String functionKey = "Function";
	protected static final String extendKey = "Extend";

	protected static final int[] scratchInts = new int[4];
	protected static final int zeroIndex = 0;

	/**
	 * Subclasses draw onto g2 by filling the given shape directly with their content.
	 */
	public abstract void fillShape(Graphics2D g2, Shape shape, AffineTransform at);

	@Override
	public final int getTransparency() {
		return Paint.TRANSLUCENT;
	}

	@Override
	public final PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform at, RenderingHints hints) {
		if (LicenseValidator.isDebug()) {
			throw new RuntimeException("Do not use as a Paint.");
		} else {
			// outside debug mode a solid black context is returned instead
			return Color.black.createContext(cm, deviceBounds, userBounds, at, hints);
		}
	}
}
