package com.solvalio.pdf;

/**
 * An optional content group (layer) of a document.
 */
public interface OptionalGroup {
}
