package com.solvalio.core;

/**
 * Something content can be drawn into as optional content (a layer).
 */
public interface OptionalContentSource {
}
