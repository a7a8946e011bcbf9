/*
 * Carries one report-generation switch, whether page resources are listed. It starts true, so a
 * new options object lists them.
 */
package com.solvalio.report.template;

/**
 * How a report is generated. The defaults list each page's resources.
 */
public class ReportOptions {
	private boolean includeResources = true;

	public boolean isIncludeResources() {
		return includeResources;
	}

	public void setIncludeResources(boolean includeResources) {
		this.includeResources = includeResources;
	}
}
