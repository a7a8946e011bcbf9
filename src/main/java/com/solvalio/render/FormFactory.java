/*
 * Creates a FormObject for a form XObject stream and chooses which resources its content is parsed
 * with.
 */
package com.solvalio.render;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;

/**
 * Builds form XObjects for the content parser.
 */
public class FormFactory {

	/**
	 * The form's content is parsed with its own Resources, or with the resources of the content
	 * that draws it when it has none. The state is not used: the form starts from a fresh one.
	 */
	public FormObject createForm(PdfStream form, RenderContext rc, GraphicsState state, Resources resources)
			throws PdfException {
		PdfDictionary own = (PdfDictionary) form.get("Resources"); //$NON-NLS-1$
		// When the form has its own Resources, the caller's resources are not passed on, so names
		// missing from the form's dictionary cannot be found in them.
		return new FormObject(form, own == null ? resources : new Resources(null, own), rc);
	}
}
