package com.solvalio.render;

/**
 * Settings for one parse of a content stream; every caller passes null.
 */
public class ParseContext {
}
