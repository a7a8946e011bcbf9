/*
 * Reads a form XObject's Matrix, BBox and OC entry into Java2D and optional content objects. It
 * parses the form's content once, in the constructor, so the resulting operations can be replayed
 * each time the form is drawn.
 */
package com.solvalio.render;

import com.solvalio.content.ContentStreamParser;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A form XObject: its parsed operations in form space, its Matrix, its BBox and its OC entry.
 */
public class FormObject {
	private Vector operations;
	private AffineTransform matrix = new AffineTransform();
	private Rectangle2D bBox;
	private OptionalContent optionalContent;

	public FormObject(PdfStream form, Resources resources, RenderContext rc) throws PdfException {
		PdfArray m = (PdfArray) form.get("Matrix"); //$NON-NLS-1$
		// A missing Matrix, or one with fewer than six entries, leaves the identity.
		if (m != null && m.size() >= 6)
			matrix = new AffineTransform(number(m, 0), number(m, 1), number(m, 2), number(m, 3), number(m, 4),
					number(m, 5));
		PdfArray b = (PdfArray) form.get("BBox"); //$NON-NLS-1$
		if (b != null && b.size() >= 4) {
			// The corners are normalized, so BBox [100 50 0 0] gives x 0, y 0, width 100 and
			// height 50.
			double x = Math.min(number(b, 0), number(b, 2));
			double y = Math.min(number(b, 1), number(b, 3));
			bBox = new Rectangle2D.Double(x, y, Math.abs(number(b, 2) - number(b, 0)), Math.abs(number(b, 3)
					- number(b, 1)));
		}
		// An OC entry that is not a dictionary leaves the form always visible.
		if (form.get("OC") instanceof PdfDictionary) //$NON-NLS-1$
			optionalContent = new OptionalContent((PdfDictionary) form.get("OC"), rc.getOptionalContentConfig()); //$NON-NLS-1$
		Vector content = new Vector();
		// The parser takes a list of content streams; here the form is the only one.
		content.addElement(form);
		ContentStreamParser parser = new ContentStreamParser(resources, rc);
		parser.parse(content, null);
		operations = parser.getOperations();
	}

	private static double number(PdfArray a, int i) throws PdfException {
		// Anything that is not a number, a missing entry included, counts as 0.
		return a.get(i) instanceof PdfNumber ? ((PdfNumber) a.get(i)).doubleValue() : 0;
	}

	public Vector getOperations() {
		return operations;
	}

	public AffineTransform getMatrix() {
		return matrix;
	}

	/**
	 * False when the form's own OC entry names content that is off.
	 */
	public boolean isVisible() {
		return optionalContent == null || optionalContent.isOn();
	}

	/**
	 * Null when the form has no BBox.
	 */
	public Rectangle2D getBBox() {
		return bBox;
	}
}
