/*
 * Draws a page's content operations, and optionally its annotations, onto a Graphics2D for
 * printing, on-screen painting and image export, and reads the same operations back as text for
 * extraction, selection and search. getElements supplies the operation list, and the page size,
 * rotation, origin and page box come from the Page methods this abstract class does not implement.
 * Each drawing entry point first builds a rotation and origin transform, then calls
 * renderElements, which flips the y axis with getFlipOffset and renders each ContentOperation in
 * list order. The text methods build the same rotation, origin and flip transform but hand it to
 * TextElement operations instead of drawing.
 */
package com.solvalio.render;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.PrintOptions;
import com.solvalio.core.RenderSettings;
import com.solvalio.core.Selection;
import com.solvalio.core.annotations.model.Annotation;
import com.solvalio.core.annotations.model.FormAnnotation;
import com.solvalio.core.context.ActiveContexts;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.core.geom.TransformInfo;
import com.solvalio.core.image.ImageUtil;
import com.solvalio.pdf.api.Page;
import com.solvalio.core.text.TextSearch;
import com.solvalio.core.text.TextSelection;
import com.solvalio.license.LicenseValidator;
import com.solvalio.render.ops.AnnotationElement;
import com.solvalio.render.operations.ContentOperation;
import com.solvalio.render.ops.TextElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.Collections;
import java.util.TreeSet;
import java.util.Vector;

public abstract class PageRenderer implements Page {
	protected static final Font headerFont = new Font("SansSerif", Font.PLAIN, 24);
	protected static final Font smallFont = new Font("SansSerif", Font.PLAIN, 12);

	/**
	 * Supplies the page's ContentOperation list; every caller in this class treats a null result
	 * as a page with no content.
	 */
	protected abstract Vector getElements() throws PdfException;

	@Override
	public void print(Graphics2D gr, PageFormat pageFormat, PrintOptions pjr) {
		double height = pageFormat.getHeight();
		double width = pageFormat.getWidth();
		double imageHeight = pageFormat.getImageableHeight();
		double imageWidth = pageFormat.getImageableWidth();
		double imageX = pageFormat.getImageableX();
		double imageY = pageFormat.getImageableY();
		Point2D pageSize = new Point2D.Double(getWidth(), getHeight());
		// Rotating the corner (width, height) gives the page's on-paper extent; at 90 degrees
		// (612, 792) becomes (-792, 612), so drawWidth is 792 and drawHeight is 612.
		AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(getRotation()));
		Point2D rotatedSize = at.transform(pageSize, null);
		double drawHeight = Math.abs(rotatedSize.getY());
		double drawWidth = Math.abs(rotatedSize.getX());
		double scaleFactor = 1;

		if (pjr.autoRotate) {
			boolean rotate = false;

			// Auto-rotation turns the graphics when the printable area and the rotated page
			// disagree in orientation, for example a portrait imageable area with a landscape
			// page; the paper and imageable values are then swapped to match the turned axes.
			if (pageFormat.getImageableHeight() > pageFormat.getImageableWidth()) {
				if (drawWidth > drawHeight) {
					rotate = true;
				}
			} else {
				if (drawHeight > drawWidth) {
					rotate = true;
				}
			}

			if (rotate) {
				gr.rotate(-Math.PI / 2);
				gr.translate(-pageFormat.getHeight(), 0);
				height = pageFormat.getWidth();
				width = pageFormat.getHeight();
				imageHeight = pageFormat.getImageableWidth();
				imageWidth = pageFormat.getImageableHeight();
				imageX = pageFormat.getImageableY();
				imageY = pageFormat.getImageableX();
			}
		}

		// Shrinking uses the smaller ratio so both sides fit: a 612 x 792 page in a 468 x 648 area
		// gets min(648/792, 468/612) = 0.765, drawing about 468 x 606.
		if (pjr.shrinkToFit && (imageHeight < drawHeight || imageWidth < drawWidth)) {
			scaleFactor = Math.min(imageHeight / drawHeight, imageWidth / drawWidth);
			drawHeight *= scaleFactor;
			drawWidth *= scaleFactor;
			height = imageHeight;
			width = imageWidth;
		}

		// Expanding applies only when the page is strictly smaller on both sides, again with the
		// smaller ratio so neither side overflows.
		if (pjr.expandToFit && imageHeight > drawHeight && imageWidth > drawWidth) {
			scaleFactor = Math.min(imageHeight / drawHeight, imageWidth / drawWidth);
			drawHeight *= scaleFactor;
			drawWidth *= scaleFactor;
			height = imageHeight;
			width = imageWidth;
		}

		if (pjr.shrinkToFit || pjr.expandToFit) {
			gr.translate(imageX, imageY);
			height = imageHeight;
			width = imageWidth;
		}

		// Centering uses the imageable size when placed at the imageable origin and the paper size
		// otherwise.
		if (pjr.center) {
			if (height > drawHeight) {
				gr.translate(0, (height - drawHeight) / 2);
			}
			if (width > drawWidth) {
				gr.translate((width - drawWidth) / 2, 0);
			}
		}

		// The page rotation is applied before scaling, so scaleFactor acts on unrotated page
		// units.
		gr.rotate(Math.toRadians(getRotation()));
		gr.scale(scaleFactor, scaleFactor);
		// Rotating the page size by the inverse angle shows which axes landed negative; at 90
		// degrees (w, h) becomes (h, -w), so content is shifted by -h in y, which puts the rotated
		// page at device x 0 to h.
		at = AffineTransform.getRotateInstance(-Math.toRadians(getRotation()));
		Point2D test = at.transform(pageSize, null);
		if (test.getX() < 0) {
			gr.translate(-pageSize.getX(), 0);
		}
		if (test.getY() < 0) {
			gr.translate(0, -pageSize.getY());
		}
		// The clip is set before the origin shift, so it covers exactly the page's width and
		// height whatever its origin.
		gr.clip(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
		gr.translate(-getOriginX(), -getOriginY());

		RenderContext rc = new RenderContext(gr);
		renderElements(rc);
		// Form annotations are always printed; the others only when antialiasing is on and the
		// print job asks for high quality.
		renderAnnotations(rc, true, RenderSettings.isAntialiased() & pjr.isHighQuality(), true);
	}

	@SuppressWarnings("rawtypes")
	public void paintPage(Graphics2D gr, boolean bDrawAnnotations) {
		TransformInfo ti = GeometryUtil.getRotation(Math.toRadians(getRotation()), getWidth(), getHeight());

		// The casts truncate, so a fractional extent leaves up to one pixel of the page unfilled.
		int width = (int) Math.abs(ti.extent.getX());
		int height = (int) Math.abs(ti.extent.getY());

		gr.setColor(Color.white);
		gr.fillRect(0, 0, width, height);
		gr.transform(ti.transform);
		gr.translate(-getOriginX(), -getOriginY());

		RenderContext rc = new RenderContext(gr);
		renderElements(rc);

		if (bDrawAnnotations) {
			renderAnnotations(rc, false, RenderSettings.isAntialiased(), true);
		}
	}

	@SuppressWarnings("rawtypes")
	public void drawPage(Graphics2D gr) {
		int pageWidth = (int) Math.ceil(getWidth());
		int pageHeight = (int) Math.ceil(getHeight());

		gr.clipRect(0, 0, pageWidth, pageHeight);
		gr.setColor(Color.white);
		gr.fillRect(0, 0, pageWidth, pageHeight);
		gr.translate(-getOriginX(), -getOriginY());

		renderElements(new RenderContext(gr));
	}

	/**
	 * Renders operations in list order under the current rendering hints; the first failing
	 * operation ends the loop, its error is printed only in debug mode, and the finally block
	 * restores the caller's transform so annotation drawing starts unflipped.
	 */
	protected final void renderElements(RenderContext rc) {
		Graphics2D gr = rc.graphics;
		gr.setRenderingHints(RenderSettings.getRenderingHints());
		gr.setColor(Color.black);

		AffineTransform ptAff = gr.getTransform();
		// flip the y axis so that content coordinates grow upwards
		gr.transform(new AffineTransform(1, 0, 0, -1, 0, getFlipOffset()));
		try {
			Vector pageElements = getElements();

			if (pageElements != null) {
				for (int i = 0; i < pageElements.size(); i++) {
					ContentOperation element = (ContentOperation) pageElements.elementAt(i);
					element.render(rc);
				}
			}
		} catch (PdfException pdfe) {
			if (LicenseValidator.isDebug()) {
				pdfe.printStackTrace();
			}
		} catch (Throwable ex) {
			if (LicenseValidator.isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			gr.setTransform(ptAff);
		}
	}

	/**
	 * Each annotation draws in its own coordinates: the graphics are translated to its bounds
	 * origin and translated back afterwards. A PdfException from the list or from any annotation
	 * ends the loop and is logged in debug mode, as renderElements does; other exceptions propagate.
	 */
	protected void renderAnnotations(RenderContext rc, boolean print, boolean drawOthers, boolean drawForms) {
		try {
			Vector annots = getAnnotationList();

			if (annots != null) {
				for (int i = 0; i < annots.size(); i++) {
					Annotation a = (Annotation) annots.get(i);
					// Form annotations and all other annotations are switched separately by the
					// two flags.
					boolean draw = a instanceof FormAnnotation ? drawForms : drawOthers;
					if (draw) {
						Rectangle2D r = a.getBounds();
						rc.graphics.translate(r.getX(), r.getY());
						if (print) {
							a.print(rc.graphics);
						} else {
							a.paint(rc.graphics);
						}
						rc.graphics.translate(-r.getX(), -r.getY());
					}
				}
			}
		} catch (PdfException ex) {
			LicenseValidator.logError(ex);
		}
	}

	/**
	 * Builds a fresh, unsorted Vector of text items from the TextElement operations, or returns
	 * null when the page has no operations.
	 */
	Vector extractText() throws PdfException {
		Vector elements = getElements();

		if (elements == null || elements.size() == 0) {
			return null;
		}

		/*
		 * Text is not extracted while any active context is registered
		 */
		Vector activeOperations = ActiveContexts.getActive();
		if (activeOperations != null && activeOperations.size() > 0) {
			throw new PdfException("Error getting text content for the page.");
		}

		Vector textList = new Vector();

		TransformInfo ti = GeometryUtil.getRotation(Math.toRadians(getRotation()), getWidth(), getHeight());
		AffineTransform at = ti.transform;
		// at is ti.transform itself, so these calls extend it in place; the chain of rotation,
		// origin shift and y flip matches paintPage plus renderElements, so text positions come
		// out in the painted coordinates at scale 1.
		at.translate(-getOriginX(), -getOriginY());
		at.concatenate(new AffineTransform(1, 0, 0, -1, 0, getFlipOffset()));

		for (int i = 0; i < elements.size(); i++) {
			ContentOperation o = (ContentOperation) elements.get(i);
			if (o instanceof TextElement) {
				((TextElement) o).appendText(textList, at);
			}
		}

		return textList;
	}

	/**
	 * The page's text items in their natural order, a line break after each.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String getText() throws PdfException {
		StringBuffer text = new StringBuffer();
		Vector textList = extractText();
		if (textList != null) {
			// Sorting requires the items added by appendText to be mutually Comparable, otherwise
			// Collections.sort throws ClassCastException; an empty page yields an empty string.
			Collections.sort(textList);
			for (int i = 0; i < textList.size(); i++) {
				text.append(textList.get(i)).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * The page's lines of text in reading order, each with its bounds; empty when it has none.
	 */
	@SuppressWarnings("unchecked")
	public Vector getTextLines() throws PdfException {
		Vector lines = extractText();
		if (lines == null)
			return new Vector();
		Collections.sort(lines);
		return lines;
	}

	@Override
	public Selection getTextSelection(Rectangle2D userRect) throws PdfException {
		TextSelection selection = null;
		if (userRect != null) {
			TransformInfo ti = GeometryUtil.getRotation(Math.toRadians(getRotation()), getWidth(), getHeight());
			AffineTransform at = ti.transform;
			at.translate(-getOriginX(), -getOriginY());
			at.concatenate(new AffineTransform(1, 0, 0, -1, 0, getFlipOffset()));

			Vector elements = getElements();
			if (elements != null) {
				TreeSet selChars = new TreeSet();

				for (int i = 0; i < elements.size(); i++) {
					ContentOperation o = (ContentOperation) elements.get(i);
					if (o instanceof TextElement) {
						((TextElement) o).collectSelection(selChars, userRect, at);
					}
				}

				if (selChars.size() > 0) {
					selection = new TextSelection(selChars);
				}
			}
		}

		return selection;
	}

	@Override
	public BufferedImage toImage(int width, int height, boolean ratio) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		RenderContext rc = new RenderContext(img);
		rc.graphics.setColor(Color.white);
		rc.graphics.fillRect(0, 0, width, height);

		TransformInfo ti = GeometryUtil.getRotation(Math.toRadians(getRotation()), getWidth(), getHeight());

		double pageWidth = Math.abs(ti.extent.getX());
		double pageHeight = Math.abs(ti.extent.getY());

		if (ratio) {
			double scaleFactor = Math.min(width / pageWidth, height / pageHeight);
			rc.graphics.scale(scaleFactor, scaleFactor);
		} else {
			rc.graphics.scale(width / pageWidth, height / pageHeight);
		}

		rc.graphics.transform(ti.transform);
		rc.graphics.translate(-getOriginX(), -getOriginY());

		renderElements(rc);
		renderAnnotations(rc, false, RenderSettings.isAntialiased(), true);

		// The graphics are disposed before the image is handed to ImageUtil.toRgbImage for the
		// returned image.
		rc.graphics.dispose();

		return ImageUtil.toRgbImage(img);
	}

	/**
	 * Returns the top edge of the page box, y plus height; a box at y 10 with height 780 gives
	 * 790.
	 */
	private double getFlipOffset() {
		Rectangle2D pageBox = getPageBox();
		return pageBox.getHeight() + pageBox.getY();
	}

	/**
	 * Collects the annotations held by the page's {@link AnnotationElement annotation elements}.
	 * 
	 * @return A Vector of the collected annotations, or null if the page has no elements.
	 */
	@SuppressWarnings("unchecked")
	public Vector getAnnotations() throws PdfException {
		Vector gsAnnotations = null;
		Vector elements = getElements();

		if (elements != null && elements.size() != 0) {
			// Any non-empty operation list yields a Vector, which stays empty when no
			// AnnotationElement is present.
			gsAnnotations = new Vector();
			for (int i = 0; i < elements.size(); i++) {
				ContentOperation o = (ContentOperation) elements.get(i);
				if (o instanceof AnnotationElement) {
					((AnnotationElement) o).collectAnnotations(gsAnnotations);
				}
			}
		}

		return gsAnnotations;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Vector search(String searchTerm, boolean matchCase, boolean fullWords) throws PdfException {
		Vector textList = extractText();
		if (textList != null) {
			Collections.sort(textList);
		}

		return TextSearch.findFrom(searchTerm, TextSearch.normalize(textList, false), getPageIndex() + 1, matchCase,
				fullWords);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Vector searchAll(String searchTerm, boolean matchCase, boolean fullWords) throws PdfException {
		Vector textList = extractText();
		if (textList != null) {
			Collections.sort(textList);
		}

		return TextSearch.findAll(searchTerm, TextSearch.normalize(textList, false), matchCase, fullWords);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Vector searchFirst(String searchTerm, boolean matchCase, boolean fullWords) throws PdfException {
		Vector textList = extractText();
		if (textList != null) {
			Collections.sort(textList);
		}

		return TextSearch.findFirst(searchTerm, TextSearch.normalize(textList, false), matchCase, fullWords);
	}
}
