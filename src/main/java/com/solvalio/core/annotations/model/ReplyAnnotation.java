/*
 * An annotation subtype that reads the StateModel entry of its dictionary.
 */
package com.solvalio.core.annotations.model;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;

/**
 * An annotation in reply to another (IRT): a comment, or a review-state change.
 */
public class ReplyAnnotation extends Annotation {
	ReplyAnnotation(PdfDictionary dict, double mediaTop) {
		super(dict, mediaTop);
	}

	/**
	 * The state model of a state reply, or null for a comment.
	 */
	public String getStateModel() throws PdfException {
		// Any entry that is not a string, an absent one included, gives null, so a missing or
		// malformed StateModel counts as a comment.
		PdfObject m = dict.get("StateModel"); //$NON-NLS-1$
		return m instanceof PdfString ? ((PdfString)m).getValue() : null;
	}
}
