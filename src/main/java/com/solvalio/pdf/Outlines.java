package com.solvalio.pdf;

/**
 * The outlines (bookmarks) of a document.
 */
public interface Outlines {
}
