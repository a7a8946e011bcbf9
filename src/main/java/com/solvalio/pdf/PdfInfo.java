/*
 * Declares read-only accessors for the document information entries: the text entries as strings
 * and the two timestamps as Date values, with subclasses supplying the values.
 */
package com.solvalio.pdf;

import java.util.Date;

/**
 * The document information: the entries of the trailer's Info dictionary. Null where an entry is
 * not set.
 */
public abstract class PdfInfo {
	public abstract String getTitle();

	public abstract String getAuthor();

	public abstract String getSubject();

	public abstract String getKeywords();

	public abstract String getCreator();

	public abstract String getProducer();

	public abstract Date getCreationDate();

	public abstract Date getModDate();
}
