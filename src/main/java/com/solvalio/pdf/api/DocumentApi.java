package com.solvalio.pdf.api;

/**
 * A PDF document as the products see it.
 */
public interface DocumentApi {
}
