/*
 * Ties a widget dictionary to its form field and to the page it is shown on, and writes its Rect
 * back from top-down bounds. The page context is set after construction rather than passed in, and
 * one context object is shared by the widgets of a page. The appearance stream is simply the
 * normal appearance.
 */
package com.solvalio.core.annotations.model;

import com.solvalio.core.annotations.WidgetItem;
import com.solvalio.forms.acro.FormField;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.page.PageContext;

import java.awt.geom.Rectangle2D;

/**
 * The widget annotation of a form field.
 */
public class WidgetAnnotation extends Annotation implements WidgetItem {
	private FormField field;
	private PageContext pageContext;

	public WidgetAnnotation(PdfDictionary dict, FormField field) {
		// Passes 0 as the base's media top, which is the value setRectangle later subtracts page y
		// values from.
		super(dict, 0);
		this.field = field;
	}

	public FormField getField() {
		return field;
	}

	/**
	 * The page the widget is shown on; shared by the widgets of one page.
	 */
	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	/**
	 * Writes Rect from bounds given in top-down page space.
	 */
	public void setRectangle(Rectangle2D bounds) {
		PdfArray rect = new PdfArray();
		rect.add(new PdfReal(bounds.getMinX()));
		// PDF y grows upward, so both y values are flipped around mediaTop and swapped: with
		// mediaTop 792 and bounds from y 100 to 150, lower y is 642 and upper y is 692, which
		// keeps the llx, lly, urx, ury order.
		rect.add(new PdfReal(mediaTop - bounds.getMaxY()));
		rect.add(new PdfReal(bounds.getMaxX()));
		rect.add(new PdfReal(mediaTop - bounds.getMinY()));
		dict.put("Rect", rect); //$NON-NLS-1$
	}

	public PdfStream getAppearanceStream() throws PdfException {
		return getNormalAppearance();
	}
}
