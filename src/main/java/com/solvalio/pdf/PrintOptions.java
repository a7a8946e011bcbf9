/*
 * Collects page placement choices as public flags that callers set directly and hand to
 * Page.print, plus a high quality setting that has only a getter.
 */
package com.solvalio.pdf;

/**
 * How pages are placed on paper when printing.
 */
public class PrintOptions {
	/** Turn a page whose orientation differs from the paper's. */
	public boolean autoRotate = true;
	/** Scale down a page larger than the imageable area. */
	public boolean shrinkToFit = true;
	/** Scale up a page smaller than the imageable area. */
	public boolean expandToFit = false;
	/** Center the page in the imageable area. */
	public boolean center = true;

	/**
	 * No setter exists, so isHighQuality always returns true.
	 */
	private boolean highQuality = true;

	/**
	 * With antialiasing on, a high quality job also prints annotations other than form fields.
	 */
	public boolean isHighQuality() {
		return highQuality;
	}
}
