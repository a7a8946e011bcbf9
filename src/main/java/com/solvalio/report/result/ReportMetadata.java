/*
 * Holds who generated a report, fixed at construction, and how long it took. The elapsed time
 * stays 0 until setElapsedTime is called.
 */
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
	 * The product that made the report, with "Demo Version" in a demo run.
	 */
	public String getGenerator() {
		return generator;
	}

	/**
	 * The generation time in milliseconds.
	 */
	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}
}
