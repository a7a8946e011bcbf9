package com.solvalio.report.result;

/**
 * Who made a report and how long it took.
 */
public class ReportMetadata {
	private String generator;
	private long elapsedTime;

	public ReportMetadata(String generator) {
		this.generator = generator;
	}

	/**
	 * The generation time in milliseconds.
	 */
	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}
}
