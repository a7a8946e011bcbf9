/*
 * A Java2D Composite for the separable blend modes that also serves as its own context.
 * getInstance turns a mode name into an index into modes, and createContext copies that index and
 * the alpha into a new object that holds the two color models. compose then walks the overlap of
 * source and destination one pixel at a time through blend. Each pixel goes through
 * ColorModel.getRGB and back again, so any raster format works.
 */
package com.solvalio.core.graphics;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Composites with a separable PDF blend mode (Multiply, Screen, Overlay, Darken, Lighten,
 * ColorDodge, ColorBurn, HardLight, SoftLight, Difference, Exclusion) and a constant alpha.
 */
public class BlendComposite implements Composite, CompositeContext {
	/**
	 * The order of this array fixes the case numbers in blend: index 0 is Multiply, and any index
	 * past 9 falls to the default case, Exclusion.
	 */
	private static final String[] modes = { "Multiply", "Screen", "Overlay", "Darken", "Lighten", "ColorDodge", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"ColorBurn", "HardLight", "SoftLight", "Difference", "Exclusion" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private int mode;
	private float alpha;
	private ColorModel srcModel;
	private ColorModel dstModel;

	private BlendComposite(int mode, float alpha) {
		this.mode = mode;
		this.alpha = alpha;
	}

	/**
	 * The composite for a blend mode name; null for Normal and the modes not drawn (Compatible and
	 * the non-separable ones), which composite as Normal.
	 */
	public static BlendComposite getInstance(String name, float alpha) {
		for (int i = 0; i < modes.length; i++) {
			if (modes[i].equals(name))
				return new BlendComposite(i, alpha);
		}
		return null;
	}

	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
		// A fresh object per context keeps the color models of one drawing off the composite
		// returned by getInstance, which never has them set.
		BlendComposite context = new BlendComposite(mode, alpha);
		context.srcModel = srcColorModel;
		context.dstModel = dstColorModel;
		return context;
	}

	public void dispose() {
	}

	/**
	 * Colors are blended in sRGB, not premultiplied: the result is the backdrop mixed with the
	 * source by the source alpha, where the source is itself mixed with the blended color by the
	 * backdrop alpha.
	 */
	public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
		// Only the area both rasters cover is processed; pixels of dstOut outside it are not
		// written.
		int width = Math.min(src.getWidth(), dstIn.getWidth());
		int height = Math.min(src.getHeight(), dstIn.getHeight());
		Object s = null;
		Object d = null;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				s = src.getDataElements(src.getMinX() + x, src.getMinY() + y, s);
				d = dstIn.getDataElements(dstIn.getMinX() + x, dstIn.getMinY() + y, d);
				int cs = srcModel.getRGB(s);
				int cb = dstModel.getRGB(d);
				// The source alpha is scaled by the constant alpha, and ar is the alpha of the
				// union: as 0.5 and ab 0.5 give 0.75.
				float as = (cs >>> 24) / 255F * alpha;
				float ab = (cb >>> 24) / 255F;
				float ar = as + ab - as * ab;
				int result = 0;
				// When ar is 0 the loop is skipped, so the pixel comes out as fully transparent
				// black and the divisions by ar never happen.
				for (int shift = 0; shift < 24 && ar > 0; shift += 8) {
					float vs = (cs >> shift & 0xFF) / 255F;
					float vb = (cb >> shift & 0xFF) / 255F;
					float mixed = (1 - ab) * vs + ab * blend(vb, vs);
					// A worked case for Multiply with vs 1, vb 0.5, as 1 and ab 1: mixed is 0.5
					// and v is 0.5, so white multiplied onto mid gray stays mid gray.
					float v = (1 - as / ar) * vb + as / ar * mixed;
					result |= Math.round(Math.max(0, Math.min(1, v)) * 255) << shift;
				}
				result |= Math.round(ar * 255) << 24;
				dstOut.setDataElements(dstOut.getMinX() + x, dstOut.getMinY() + y, dstModel.getDataElements(result, null));
			}
		}
	}

	/**
	 * B(cb, cs) of the mode for one component.
	 */
	private float blend(float b, float s) {
		switch (mode) {
		case 0:
			return b * s;
		case 1:
			return b + s - b * s;
		case 2:
			return b <= 0.5F ? 2 * b * s : 1 - 2 * (1 - b) * (1 - s);
		case 3:
			return Math.min(b, s);
		case 4:
			return Math.max(b, s);
		case 5:
			// ColorDodge returns early for b 0 and for s 1, so b / (1 - s) never divides by zero;
			// ColorBurn below guards s 0 the same way.
			return b == 0 ? 0 : s >= 1 ? 1 : Math.min(1, b / (1 - s));
		case 6:
			return b >= 1 ? 1 : s <= 0 ? 0 : 1 - Math.min(1, (1 - b) / s);
		case 7:
			return s <= 0.5F ? 2 * b * s : 1 - 2 * (1 - b) * (1 - s);
		case 8:
			if (s <= 0.5F)
				return b - (1 - 2 * s) * b * (1 - b);
			float d = b <= 0.25F ? ((16 * b - 12) * b + 4) * b : (float) Math.sqrt(b);
			return b + (2 * s - 1) * (d - b);
		case 9:
			return Math.abs(b - s);
		default:
			return b + s - 2 * b * s;
		}
	}
}
