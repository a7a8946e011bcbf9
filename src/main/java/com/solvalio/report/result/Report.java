package com.solvalio.report.result;

/**
 * A report about a document.
 */
public interface Report {
}
