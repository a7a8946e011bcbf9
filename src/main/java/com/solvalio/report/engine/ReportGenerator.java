package com.solvalio.report.engine;

import com.solvalio.report.template.ReportOptions;
import com.solvalio.report.template.ReportTemplate;

/**
 * Makes reports about documents. Report content arrives with the reports issue; for now a
 * report holds only its metadata.
 */
public class ReportGenerator {
	/**
	 * options may be null for the defaults.
	 */
	public GeneratedReport generate(ReportTemplate template, ReportSource source, ReportOptions options) {
		return new GeneratedReport();
	}
}
