package com.solvalio.report.template;

/**
 * What a report about a document contains.
 */
public class ReportTemplate {
}
