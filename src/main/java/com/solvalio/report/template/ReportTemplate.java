/*
 * Holds the title line a report is built with, set once by the constructor.
 */
package com.solvalio.report.template;

/**
 * What a report about a document contains: its title line.
 */
public class ReportTemplate {
	private String title;

	public ReportTemplate(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
