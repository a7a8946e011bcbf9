/*
 * Splits a TJ array into one ShowTextOperation per string at construction, advancing the shared
 * text matrix between them so each part captures its own starting position. Render, text
 * extraction and selection just pass through the parts in array order, so the strings behave like
 * consecutive Tj operators with kerning gaps between them.
 */
package com.solvalio.render.operations;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;
import com.solvalio.render.TextState;
import com.solvalio.render.ops.TextElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.Vector;

/**
 * Shows a TJ array: its strings as ShowTextOperations, its numbers moving the text position back
 * by thousandths of the font size.
 */
public class ShowTextArrayOperation extends TextElement {
	/**
	 * Holds only ShowTextOperations, which are both TextElements and ContentOperations; numbers
	 * leave no part of their own.
	 */
	private Vector parts = new Vector();

	public ShowTextArrayOperation(PdfArray text, GraphicsState state, OptionalContent oc) throws PdfException {
		TextState ts = state.getTextState();
		for (int i = 0; i < text.size(); i++) {
			PdfObject o = text.get(i);
			if (o instanceof PdfString) {
				// Each ShowTextOperation copies the state and then moves the live text matrix past
				// its string, so the next part starts after it.
				parts.addElement(new ShowTextOperation(((PdfString) o).getValue(), state, oc));
			} else if (o instanceof PdfNumber && ts.font != null) {
				// Positive numbers move left, or down in vertical writing: with scale 12, the
				// number 250 gives -250 / 1000 * 12 = -3 units.
				double shift = -((PdfNumber) o).doubleValue() / 1000 * ts.font.getScale();
				// Horizontal shifts also take the horizontal scaling; vertical shifts do not.
				if (ts.font.isVertical())
					ts.textMatrix.translate(0, shift);
				else
					ts.textMatrix.translate(shift * ts.horizontalScale, 0);
			}
		}
	}

	public void render(RenderContext rc) {
		for (int i = 0; i < parts.size(); i++)
			((ContentOperation) parts.elementAt(i)).render(rc);
	}

	public void appendText(Vector textList, AffineTransform transform) {
		for (int i = 0; i < parts.size(); i++)
			((TextElement) parts.elementAt(i)).appendText(textList, transform);
	}

	public void collectSelection(Set selection, Rectangle2D rect, AffineTransform transform) {
		for (int i = 0; i < parts.size(); i++)
			((TextElement) parts.elementAt(i)).collectSelection(selection, rect, transform);
	}
}
