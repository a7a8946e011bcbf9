package com.solvalio.render.font;

/**
 * The metrics and flags of a font's FontDescriptor dictionary.
 */
public class FontDescriptor {
}
