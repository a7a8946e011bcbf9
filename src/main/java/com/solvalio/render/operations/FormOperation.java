/*
 * Replays a form XObject's parsed operations inside a saved graphics state. It forwards text and
 * selection queries into those operations with the form's full transform, so they work in page
 * coordinates.
 */
package com.solvalio.render.operations;

import com.solvalio.render.FormObject;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;
import com.solvalio.render.ops.TextElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.Vector;

/**
 * A form XObject drawn through the CTM current when it was parsed and the form's Matrix,
 * clipped to its BBox. Its text counts as the page's.
 */
public class FormOperation extends TextElement {
	private FormObject form;
	private AffineTransform transform;
	private OptionalContent optionalContent;

	public FormOperation(FormObject form, AffineTransform transform, OptionalContent oc) {
		this.form = form;
		// Copied, so later changes to the caller's transform do not move the form.
		this.transform = new AffineTransform(transform);
		optionalContent = oc;
	}

	public void render(RenderContext rc) {
		// Hidden optional content or an invisible form draws nothing and leaves the state
		// untouched.
		if (optionalContent != null && !optionalContent.isOn() || !form.isVisible())
			return;
		rc.saveState();
		try {
			// The CTM is applied first and Matrix second, so the BBox clip is applied in form
			// space.
			rc.graphics.transform(transform);
			rc.graphics.transform(form.getMatrix());
			if (form.getBBox() != null)
				rc.graphics.clip(form.getBBox());
			Vector operations = form.getOperations();
			for (int i = 0; i < operations.size(); i++)
				((ContentOperation) operations.elementAt(i)).render(rc);
		} finally {
			// Restoring in finally undoes the transform and clip even when a nested operation
			// throws.
			rc.restoreState();
		}
	}

	private AffineTransform formTransform(AffineTransform page) {
		// Example: a form Matrix that translates by (10, 20), under an identity CTM, shifts the
		// form's text by (10, 20) on the page.
		AffineTransform at = new AffineTransform(page);
		at.concatenate(transform);
		at.concatenate(form.getMatrix());
		return at;
	}

	public void appendText(Vector textList, AffineTransform page) {
		Vector operations = form.getOperations();
		// Only text operations are asked; a nested form answers through this same method.
		for (int i = 0; i < operations.size(); i++)
			if (operations.elementAt(i) instanceof TextElement)
				((TextElement) operations.elementAt(i)).appendText(textList, formTransform(page));
	}

	public void collectSelection(Set selection, Rectangle2D rect, AffineTransform page) {
		Vector operations = form.getOperations();
		for (int i = 0; i < operations.size(); i++)
			if (operations.elementAt(i) instanceof TextElement)
				((TextElement) operations.elementAt(i)).collectSelection(selection, rect, formTransform(page));
	}
}
