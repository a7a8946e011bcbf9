package com.solvalio.report.engine;

import com.solvalio.report.result.Report;
import com.solvalio.report.result.ReportMetadata;

/**
 * A report made by ReportGenerator.
 */
public class GeneratedReport implements Report {
	private ReportMetadata metadata;

	public void setMetadata(ReportMetadata metadata) {
		this.metadata = metadata;
	}
}
