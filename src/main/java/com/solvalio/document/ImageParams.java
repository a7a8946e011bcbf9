package com.solvalio.document;

/**
 * How an AWT image drawn on a page is stored.
 */
public class ImageParams {
}
