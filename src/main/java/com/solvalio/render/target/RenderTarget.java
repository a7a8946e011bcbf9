package com.solvalio.render.target;

/**
 * Where a font draws, measures and searches its glyphs.
 */
public interface RenderTarget {
}
