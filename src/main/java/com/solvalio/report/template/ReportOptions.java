package com.solvalio.report.template;

/**
 * How a report is generated.
 */
public class ReportOptions {
}
