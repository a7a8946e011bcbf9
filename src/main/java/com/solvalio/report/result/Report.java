/*
 * Gives access to a report's metadata; the report's text itself comes from toString.
 */
package com.solvalio.report.result;

/**
 * A report about a document; its text is what toString gives.
 */
public interface Report {
	ReportMetadata getMetadata();
}
