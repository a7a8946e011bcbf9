/*
 * Wraps one page dictionary of a PDF document for rendering and editing. On load it reads the
 * media, crop, bleed, trim and art boxes and the rotation, and it parses the page's content
 * streams into drawing elements. Those elements are cached under a soft reference and rendered to
 * raster images. New drawing (shapes, text, images, another page's content, flattened annotation
 * appearances) is appended to one content stream that this class adds to Contents. That drawing
 * goes through a page transform that turns top-down, rotated coordinates into PDF user space.
 * Annotations are loaded from Annots on first use into a list that the add and remove methods keep
 * in step with Annots and each annotation's P entry. Most edits clear the element cache and fire
 * document events, and batch operations can suppress those events while they run.
 */
package com.solvalio.document;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.core.ImageOptions;
import com.solvalio.core.OptionalContentSource;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.PermissionException;
import com.solvalio.pdf.Permissions;
import com.solvalio.core.Settings;
import com.solvalio.core.annotations.AnnotationItem;
import com.solvalio.core.annotations.WidgetItem;
import com.solvalio.core.annotations.model.Annotation;
import com.solvalio.core.annotations.model.FormAnnotation;
import com.solvalio.core.annotations.model.InvisibleAnnotation;
import com.solvalio.core.annotations.model.OtherAnnotation;
import com.solvalio.core.annotations.model.PopupAnnotation;
import com.solvalio.core.annotations.model.ReplyAnnotation;
import com.solvalio.core.annotations.model.StampAnnotation;
import com.solvalio.core.annotations.model.WidgetAnnotation;
import com.solvalio.content.CharClasses;
import com.solvalio.content.ContentStreamParser;
import com.solvalio.document.io.PdfWriter;
import com.solvalio.forms.acro.FormField;
import com.solvalio.forms.acro.AcroForm;
import com.solvalio.forms.acro.SignatureField;
import com.solvalio.core.image.ImageUtil;
import com.solvalio.core.log.Logger;
import com.solvalio.pdf.forms.acro.Xml.XmlElement;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.api.Page;
import com.solvalio.pdf.util.BoxUtil;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.pdf.util.OptionalContentGroup;
import com.solvalio.core.geom.TransformInfo;
import com.solvalio.pdf.util.Messages;
import com.solvalio.document.fonts.standard.FontFactory;
import com.solvalio.document.writer.AnnotationUtil;
import com.solvalio.document.writer.ContentStream;
import com.solvalio.document.writer.GradientResource;
import com.solvalio.document.writer.ImageRef;
import com.solvalio.document.writer.ImageWriter;
import com.solvalio.document.writer.ImageXObject;
import com.solvalio.render.page.PageContext;
import com.solvalio.document.writer.PngWriter;
import com.solvalio.document.writer.TemplatePage;
import com.solvalio.document.writer.TiffWriter;
import com.solvalio.license.LicenseValidator;
import com.solvalio.render.graphics.RasterTarget;
import com.solvalio.render.ops.TextElement;
import com.solvalio.render.page.PageAttributes;
import com.solvalio.render.PageRenderer;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.render.text.encoding.EncodedSegment;
import com.solvalio.render.text.encoding.TextEncoder;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Extends PageRenderer, from which renderElements, renderAnnotations, searchFirst and the
 * headerFont and smallFont fields used for error text are inherited.
 */
public class PdfPage extends PageRenderer implements Page {
	/**
	 * The page dictionary itself; boxes, Rotate, Contents, Annots, Resources and Group are read
	 * from and written to it directly.
	 */
	protected PdfDictionary pageDict;
	private PdfDocument document;
	/**
	 * The stream all appended drawing goes into; getContentStream creates it on first use and adds
	 * it to the end of Contents.
	 */
	private ContentStream contentStream;
	/**
	 * Computed from cropBox and rotation on the first getPageTransform call and reused afterwards.
	 */
	private AffineTransform pageTransform;
	/**
	 * Null until loaded from Annots; after that it is the live list that insertAnnotation and the
	 * remove methods edit, while getAnnotations2 hands out copies.
	 */
	private Vector annotations;

	/**
	 * Parsed drawing elements, held softly so memory pressure can drop them; assigning a reference
	 * to null forces the next getElements to parse again.
	 */
	private SoftReference renderCache = new SoftReference(null);
	/**
	 * Resource manager; each name it returns for a font, image, pattern, graphics state or
	 * properties dictionary is what content streams refer to as "/name".
	 */
	protected Resources resources;

	/**
	 * Gradient patterns already added to this page, reused when an equal paint is drawn again;
	 * null until the first gradient.
	 */
	private Vector gradients;

	protected Rectangle2D mediaBox;
	protected Rectangle2D cropBox;
	/**
	 * The loading constructors fall back to the crop box for these three; the new-page constructor
	 * leaves them null.
	 */
	private Rectangle2D bleedBox;
	private Rectangle2D trimBox;
	private Rectangle2D artBox;
	private int rotation;

	/**
	 * While false, fireEvent drops events; batch operations switch it off and back on around their
	 * work.
	 */
	private boolean eventsEnabled = true;

	public static final int MODE_ON = 1;
	public static final int MODE_OFF = 0;
	public static final int MODE_AUTO = 2;

	/**
	 * Creates an empty page whose media and crop boxes both start at the origin with the given
	 * size, and writes both boxes into a new page dictionary.
	 */
	protected PdfPage(PdfDocument doc, double pageWidth, double pageHeight)
			throws PdfException {
		document = doc;
		mediaBox = new Rectangle2D.Double(0, 0, pageWidth, pageHeight);
		cropBox = new Rectangle2D.Double(0, 0, pageWidth, pageHeight);
		pageDict = new PdfDictionary();
		rotation = 0;
		resources = new Resources(null, null);

		PdfArray box = new PdfArray();
		// The arrays hold width and height in the upper-right corner slots, which equals the
		// corner only because the origin is 0,0; the int casts truncate, so a width of 595.28 is
		// written as 595 while mediaBox keeps 595.28.
		box.add(new PdfNumber((int) mediaBox.getX()));
		box.add(new PdfNumber((int) mediaBox.getY()));
		box.add(new PdfNumber((int) mediaBox.getWidth()));
		box.add(new PdfNumber((int) mediaBox.getHeight()));
		pageDict.put("MediaBox", box);

		box = new PdfArray();
		box.add(new PdfNumber((int) cropBox.getX()));
		box.add(new PdfNumber((int) cropBox.getY()));
		box.add(new PdfNumber((int) cropBox.getWidth()));
		box.add(new PdfNumber((int) cropBox.getHeight()));
		pageDict.put("CropBox", box);

		pageDict.put("Type", new PdfName("Page"));

		PdfObjectRef font = doc.getDefaultFont();
		// The watermark is added only when the license check passes, a default font exists and
		// this page is not a TemplatePage.
		if (LicenseValidator.isCoreLimitSatisfied() && font != null && !(this instanceof TemplatePage)) {
			addWatermark(font);
		}
	}

	/**
	 * Wraps an existing page dictionary that carries no inherited attributes; resources come only
	 * from the page's own Resources entry.
	 */
	PdfPage(PdfDocument doc, PdfDictionary pageDict) throws PdfException {
		document = doc;
		this.pageDict = pageDict;

		PdfDictionary res = (PdfDictionary) pageDict.get("Resources");
		resources = new Resources(null, res);

		mediaBox = BoxUtil.toRectangle((PdfArray) pageDict.get("MediaBox"));

		PdfArray crop = (PdfArray) pageDict.get("CropBox");
		cropBox = BoxUtil.toRectangle(crop);
		if (cropBox == null) {
			// A missing CropBox defaults to a copy of the media box.
			cropBox = mediaBox.getBounds2D();
		}
		// Clips the crop box to the media box; for example, media 0,0,612,792 and crop
		// -10,-10,700,900 give a crop of 0,0,612,792.
		cropBox = cropBox.createIntersection(mediaBox);

		PdfArray bleed = (PdfArray) pageDict.get("BleedBox");
		bleedBox = BoxUtil.toRectangle(bleed);
		if (bleedBox == null) {
			// The defaults share the crop box object rather than copying it.
			bleedBox = cropBox;
		}

		PdfArray trim = (PdfArray) pageDict.get("TrimBox");
		trimBox = BoxUtil.toRectangle(trim);
		if (trimBox == null) {
			trimBox = cropBox;
		}

		PdfArray art = (PdfArray) pageDict.get("ArtBox");
		artBox = BoxUtil.toRectangle(art);
		if (artBox == null) {
			artBox = cropBox;
		}

		rotation = GeometryUtil.toInt(pageDict.get("Rotate"));
	}

	/**
	 * Wraps a page dictionary from the page tree, using attributes inherited from parent nodes
	 * wherever the page has no entry of its own.
	 */
	PdfPage(PdfDocument doc, PdfDictionary pageObject, PageAttributes attributes) throws PdfException {
		document = doc;
		pageDict = pageObject;

		PdfDictionary resources = (PdfDictionary) pageDict.get("Resources");
		this.resources = new Resources(attributes.getResources(), resources);

		PdfArray media = (PdfArray) pageObject.get("MediaBox");
		// With no MediaBox on the page, one is built from the inherited box as lower-left and
		// upper-right corners, or else defaults to 612 by 792 points (8.5 by 11 inches). Either
		// way it is written back into the page dictionary, so later reads find it there.
		if (media == null) {
			media = new PdfArray();
			if (attributes.getMediaBox() != null) {
				media.add(new PdfReal(attributes.getMediaBox().getX()));
				media.add(new PdfReal(attributes.getMediaBox().getY()));
				media.add(new PdfReal(attributes.getMediaBox().getX() + attributes.getMediaBox().getWidth()));
				media.add(new PdfReal(attributes.getMediaBox().getY() + attributes.getMediaBox().getHeight()));
			} else {
				media = BoxUtil.create(0, 0, 612, 792);
			}
			pageObject.put("MediaBox", media);
		}
		mediaBox = BoxUtil.toRectangle(media);

		PdfArray crop = (PdfArray) pageObject.get("CropBox");
		if (crop != null) {
			cropBox = BoxUtil.toRectangle(crop);
		} else if (attributes.getCropBox() != null) {
			cropBox = attributes.getCropBox().getBounds2D();
		} else {
			cropBox = mediaBox.getBounds2D();
		}
		// The crop box, from the page, the inherited attributes or the media box in that order, is
		// clipped to the media box.
		cropBox = cropBox.createIntersection(mediaBox);

		PdfArray bleed = (PdfArray) pageObject.get("BleedBox");
		bleedBox = BoxUtil.toRectangle(bleed);
		if (bleedBox == null) {
			bleedBox = cropBox;
		}

		PdfArray trim = (PdfArray) pageObject.get("TrimBox");
		trimBox = BoxUtil.toRectangle(trim);
		if (trimBox == null) {
			trimBox = cropBox;
		}

		PdfArray art = (PdfArray) pageObject.get("ArtBox");
		artBox = BoxUtil.toRectangle(art);
		if (artBox == null) {
			artBox = cropBox;
		}

		rotation = GeometryUtil.toInt(pageObject.get("Rotate"));

		// An inherited rotation applies only when the page dictionary has no Rotate entry of its
		// own.
		if (pageObject.get("Rotate") == null && attributes != null) {
			rotation = attributes.getRotation();
		}

		// Add evaluation watermark if necessary
		PdfObjectRef font = doc.getDefaultFont();
		// Unlike the new-page constructor, this path does not exclude TemplatePage instances.
		if (LicenseValidator.isCoreLimitSatisfied() && font != null) {
			addWatermark(font);
		}
	}

	/**
	 * Ensures Contents is an array so a new stream can be appended. A single stream is replaced by
	 * an array holding its indirect reference, which keeps that stream as the first entry. A
	 * missing entry becomes an empty array, and any other kind of object is replaced by an empty
	 * array, which drops it.
	 */
	private PdfArray getContentsArray() throws PdfException {
		PdfObject contents = pageDict.get("Contents");
		if (contents instanceof PdfArray) {
			return (PdfArray) contents;
		} else if (contents instanceof PdfStream) {
			// had one contents object, now we need two
			PdfObjectRef contentsRef = (PdfObjectRef) pageDict
					.getDirect("Contents");
			PdfArray contentsArray = new PdfArray();
			contentsArray.add(contentsRef);
			pageDict.put("Contents", contentsArray);
			return contentsArray;
		} else if (contents == null) {
			// need to make an array
			PdfArray contentsArray = new PdfArray();
			pageDict.put("Contents", contentsArray);
			return contentsArray;
		} else {
			// something wrong with the contents object, replace with an empty
			// array
			PdfArray contentsArray = new PdfArray();
			pageDict.put("Contents", contentsArray);
			return contentsArray;
		}
	}

	/**
	 * Writes two lines of evaluation text into this page's content stream: a large light-grey line
	 * rotated 45 degrees across the middle, and a small blue line near the top. Both are sized
	 * relative to a 612 by 792 page and use the default font added to this page's resources.
	 */
	private final void addWatermark(PdfObjectRef font) throws PdfException {
		// add the evaluation watermark to this page
		String wm0 = "Brightline Labs";
		String wm1 = "Brightline Labs - For Evaluation Only - http://www.brightline.example";

		String name = resources.addFont(pageDict, font);

		// Scale factors against a 612 by 792 page; an A4 crop of 595 by 842 gives sfw 0.972 and
		// sfh 1.063, so the large size is 72 times 1.063, about 76.5.
		double sfw = cropBox.getWidth() / 612;
		double sfh = cropBox.getHeight() / 792;
		double largeFontSize = 72 * Math.max(sfw, sfh);
		Font fnt = FontFactory.createFont((float) largeFontSize);
		Rectangle2D fontBBox = fnt.getStringBounds(wm0, new FontRenderContext(null, true, true));
		// w/√2 + h/√2 is the horizontal extent of a w by h text box turned 45 degrees, which is
		// used to centre the rotated line inside the crop box.
		double offset = Math.sqrt(fontBBox.getWidth() * fontBBox.getWidth()
				/ 2.0)
				+ Math.sqrt(fontBBox.getHeight() * fontBBox.getHeight() / 2.0);

		double x1 = (cropBox.getWidth() - offset) / 2.0
				+ Math.sqrt(fontBBox.getHeight() * fontBBox.getHeight() / 2.0)
				- 10 * sfw + cropBox.getX();
		double y1 = (cropBox.getHeight() - offset) / 2.0 + 10 * sfh
				+ cropBox.getY();

		StringBuffer stream = new StringBuffer();

		// The matrix 0.707 0.707 -0.707 0.707 is a 45-degree counter-clockwise rotation, since
		// 0.707 is about cos 45 and sin 45; x1 and y1 place the start of the baseline.
		stream.append(new StringBuffer(
				"BT\n0.707 0.707 -0.707 0.707 ").append(x1).append(" ")
				.append(y1).append(" Tm\n").toString());
		stream.append("0 0 Td\n0.85 0.85 0.85 rg\n");
		stream.append(new StringBuffer("/").append(name).append(" ")
				.append(largeFontSize).append(" Tf\n").toString());
		stream.append(new StringBuffer("(").append(wm0).append(") Tj\n")
				.toString());
		stream.append("ET\n");

		double smallFontSize = 12 * Math.max(sfw, sfh);
		fnt = FontFactory.createFont((float) smallFontSize);
		fontBBox = fnt.getStringBounds(wm1, new FontRenderContext(null, true, true));
		// Centres the small line horizontally, and puts its baseline 20 scaled units below the
		// crop top; on a 612 by 792 crop at the origin that is y 772.
		x1 = (cropBox.getWidth() - fontBBox.getWidth()) / 2.0 + cropBox.getX();
		y1 = cropBox.getHeight() - 20 * sfh + cropBox.getY();

		stream.append(new StringBuffer("BT\n1 0 0 1 ").append(x1).append(" ")
				.append(y1).append(" Tm\n").toString());
		stream.append("0 0 Td\n0 0.17 0.65 rg\n");
		stream.append(new StringBuffer("/").append(name).append(" ")
				.append(smallFontSize).append(" Tf\n").toString());
		stream.append(new StringBuffer("(").append(wm1).append(") Tj\n")
				.toString());
		stream.append("ET\n");

		ContentStream s = getContentStream();
		// The current clip is reset first so an earlier clip in this stream cannot hide the
		// watermark.
		s.resetClip();
		s.write(stream.toString().getBytes());

	}

	/**
	 * Returns the cached elements, or parses Contents and caches the result; synchronized so two
	 * renders do not parse at once.
	 */
	protected synchronized Vector getElements() throws PdfException {
		Vector elements = (Vector) renderCache.get();
		if (elements != null)
			return elements;
		try {
			elements = parseContents();
		} catch (Throwable t) {
			LicenseValidator.logError(t);
			Logger.logError(t, "Error Rendering Page: ");

			int mx = (int)(getMediaBox().getWidth() / 2.0);
			int my = (int)(getMediaBox().getHeight() / 2.0);

			elements = new Vector<Object>();
			elements
					.add(new TextElement("Error Rendering Page", mx, my,
							headerFont, Color.red, 0));

			if (t instanceof OutOfMemoryError) {
				elements.add(new TextElement("Out Of Memory", mx, my - 24,
						smallFont, Color.red, 0));
			} else if (t.getMessage() != null) {
				elements.add(new TextElement(t.getMessage(), mx, my - 24,
						smallFont, Color.red, 0));
			}
		}
		renderCache = new SoftReference(elements);
		return elements;
	}

	public boolean isBlank() throws PdfException {
		Vector elements = getElements();
		// Null or no elements counts as blank. When the core limit is satisfied, exactly the
		// watermark's eight elements (q, colour, text and end for each of its two lines, Q) also
		// counts as blank.
		if (elements == null || elements.size() == 0
				|| LicenseValidator.isCoreLimitSatisfied()
				&& elements.size() == 8)
			return true;
		else
			return false;
	}

	/**
	 * Gathers the Contents streams in order, from an array or a single stream, and parses them as
	 * one sequence. A missing or empty Contents gives an empty sequence to the parser.
	 */
	private Vector parseContents() throws PdfException {
		RenderContext g = new RenderContext(document.getRegistry());
		ContentStreamParser p = new ContentStreamParser(resources, g);

		// parse contents into a vector of elements
		Vector content = new Vector();
		PdfObject x = pageDict.get("Contents");
		if (x instanceof PdfArray && ((PdfArray) x).size() > 0) {
			PdfArray contents = (PdfArray) x;
			for (int i = 0; i < contents.size(); i++) {
				content.addElement(contents.get(i));
			}
		} else if (x instanceof PdfStream) {
			content.addElement(x);
		}

		p.parse(content, null);

		return p.getOperations();
	}

	/**
	 * Builds Annotation objects from the Annots array, then links replies to the annotations they
	 * answer. An entry that raises PdfException is skipped, and the stack trace is printed only in
	 * debug mode.
	 */
	private Vector loadAnnotations() throws PdfException {
		Vector loadedAnnotations = new Vector();

		AcroForm form = document.getAcroFormImpl();
		PdfObject o = pageDict.get("Annots");

		if (o != null && o instanceof PdfArray) {
			PdfArray annotations = (PdfArray) o;
			RenderContext g = new RenderContext(document.getRegistry());
			PageContext sharedContext = null;
			// mapAnnotDict maps annotation to dictionary and mapAnnot maps dictionary to
			// annotation; the reply pass below uses both. Widgets matched through form fields are
			// not entered in either map.
			HashMap mapAnnot = new HashMap();
			HashMap mapAnnotDict = new HashMap();
			for (int i = 0; i < annotations.size(); i++) {
				try {
					PdfDictionary annot = (PdfDictionary) annotations.get(i);
					if (annot != null) {
						PdfName subtype = (PdfName) annot.getDirect("Subtype");
						Annotation a = Annotation.create(annot, true,
								g, document.getDocState(), getMediaTop());
						if (a != null) {
							loadedAnnotations.add(a);
							mapAnnotDict.put(a, annot);
							mapAnnot.put(annot, a);
						} else if (subtype != null
								&& subtype.isName("Widget")) {

							// A Widget that Annotation.create could not build is matched to a form
							// field, and an AcroForm is created if the document has none yet.
							if (form == null) {
								form = document.createAcroForm();
							}

							Vector fields = form.getFields();
							PdfObjectRef widgetRef = (PdfObjectRef) annotations.getDirect(i);

							// search for a corresponding field
							WidgetAnnotation w = null;
							// The loop has no body: its update clause calls findWidget and then
							// advances k, and it stops at the first field holding a widget whose
							// object number and generation match this Annots entry.
							for (int k = 0; w == null && k < fields.size(); w = FormField
									.findWidget(
											(FormField) fields.get(k),
											widgetRef.getObjectNumber(),
											widgetRef.getGeneration()), k++) {
							}

							// not found, so create one
							if (w == null) {
								if (LicenseValidator.isDebug()) {
									System.out.println(new StringBuffer("Widget ").append(i).append(" not found in acroform field, Will create a Field and Widget from Annotation").toString());
								}

								// With no matching field, a new field is built from the widget
								// dictionary, and its first widget is used.
								FormField f = form.addField(
										(PdfObjectRef) annotations.getDirect(i), g, document.getDocState());
								if (f != null && f.getWidgets().size() > 0) {
									w = (WidgetAnnotation) f
											.getWidgets().get(0);
								} else {
									if (LicenseValidator.isDebug()) {
										System.out.println(new StringBuffer("Couldn't create Widget ").append(i).toString());
									}
								}
							}
							if (w != null) {
								w.setMediaTop(getMediaTop());
								// One PageContext is shared by every widget on this page and is
								// created only when the first widget needs it.
								if (sharedContext == null) {
									sharedContext = new PageContext(this);
								}
								w.setPageContext(sharedContext);
								loadedAnnotations.add(w);
							}
						} else {
							LicenseValidator.debugLog(new StringBuffer("Couldn't add annotation index ").append(i).append(" in PDFPage.getAnnotations ").toString());
						}
					}
				} catch (PdfException ex) {
					if (LicenseValidator.isDebug()) {
						ex.printStackTrace();
					}
				}
			}
			// link replies to corresponding annotation
			for (int i = 0; i < loadedAnnotations.size(); i++) {
				Annotation a = (Annotation) loadedAnnotations.get(i);
				if (a.isReply()) {
					// find corresponding annotation through the IRT
					PdfDictionary irt = (PdfDictionary) ((PdfDictionary) mapAnnotDict
							.get(a)).get("IRT");
					while (irt.get("IRT") != null
							&& irt.get("StateModel") != null
							&& irt != irt.get("IRT")) {
						irt = (PdfDictionary) irt.get("IRT");
					}
					Annotation irtAnnot = (Annotation) mapAnnot.get(irt);

					if (irtAnnot != null) {
						// State replies are filed on the target under their state model; comment
						// replies are added as replies and linked back to the target.
						if (!a.isCommentReply()) {
							ReplyAnnotation replyTo = (ReplyAnnotation) a;
							irtAnnot.addStateReply(replyTo.getStateModel(), a);
						} else {
							irtAnnot.addReply(a);
							a.setInReplyTo(irtAnnot, false);
						}
					}
				}
			}
		}

		return loadedAnnotations;
	}

	/**
	 * Loads the list on first call under this object's lock, then returns a shallow copy: the
	 * caller may change the copy's membership, but its elements are the same annotation objects.
	 */
	public Vector getAnnotations2() throws PdfException {

		synchronized (this) {
			if (annotations == null) {
				annotations = loadAnnotations();
			}
		}
		return (Vector) annotations.clone();
	}

	public Graphics2D createGraphics() throws PdfException {
		return new PageGraphics(this, getContentStream());
	}

	/**
	 * On first call, the existing streams get pushState on the first and popState on the last,
	 * which brackets the earlier content as one unit before the new stream is appended. Every
	 * Contents entry is expected to resolve to a PdfStream.
	 */
	protected ContentStream getContentStream() throws PdfException {
		if (contentStream == null) {
			// add a new content stream
			PdfArray contents = getContentsArray();

			if (contents.size() > 0) {
				PdfStream first = (PdfStream) contents.get(0);
				first.pushState();

				PdfStream last = (PdfStream) contents.get(contents.size() - 1);
				last.popState();
			}

			contentStream = new ContentStream();
			contents.add(document.getWriter().addObject(contentStream));
		}

		return contentStream;
	}

	public Graphics2D createOptionalGraphics(OptionalContentSource oc)
			throws PdfException {
		// Optional content is drawn into a separate template page whose dictionary carries OC.
		// The group is a named properties resource of the template, marked on the template's
		// stream, which is a form drawn here; so the group ends with the form.
		PdfPage opage = new TemplatePage(document, this, mediaBox);
		PdfDictionary odict = opage.getPageDictionary();
		odict.put("OC", ((OptionalContentGroup) oc).getDictionary());
		PdfObjectRef ocref = ((OptionalContentGroup) oc).getRef();
		String oname = opage.resources.addProperties(odict, ocref);
		ContentStream form = opage.getContentStream();
		form.beginOptionalContent(oname);
		form.put("Subtype", new PdfName("Form"));
		form.put("BBox", odict.get("MediaBox"));
		form.put("Resources", odict.get("Resources"));
		// The form is invoked by name at the current end of this page's stream; drawing added
		// later through the returned graphics still appears at that point, because the Do operator
		// refers to the form object.
		getContentStream().append(new StringBuffer("/").append(
				resources.addXObject(pageDict, form.getRef())).append(" Do\n").toString());
		// the template maps drawing as this page does
		opage.cropBox = cropBox;
		opage.rotation = rotation;
		return new PageGraphics(opage, opage.getContentStream());
	}

	/**
	 * The document supplies the image XObject reference and this page registers a resource name
	 * for it; width and height are read back from the XObject so callers can fall back to the
	 * image's own size.
	 */
	private ImageRef addImageResource(Image jimage, ImageParams params)
			throws PdfException {
		PdfObjectRef imageRef = document.getImageRef(jimage, params);
		String name = resources.addXObject(pageDict, imageRef);
		//Add dimensions
		ImageXObject img = (ImageXObject) imageRef.resolve();
		ImageRef pdfImg = new ImageRef();
		pdfImg.name = name;
		pdfImg.width = GeometryUtil.toInt(img
				.get("Width"));
		pdfImg.height = GeometryUtil.toInt(img
				.get("Height"));
		pdfImg.ref = imageRef;

		return pdfImg;
	}

	/**
	 * Returns null when the document has no font reference for this AWT font, which makes drawText
	 * fall back to filling glyph outlines.
	 */
	private String addFontResource(Font font, boolean add) throws PdfException {
		PdfObjectRef fontRef = document.getFontRef(font, add);
		if (fontRef != null)
			return resources.addFont(pageDict, fontRef);
		else
			return null;

	}

	public Rectangle2D getCropBox() {
		return cropBox;
	}

	/**
	 * At 72 dpi one pixel equals one point.
	 */
	public BufferedImage getImage() throws PdfException {
		return renderImage(72);
	}

	/**
	 * Renders the crop box, rotated and scaled, into a transparent ARGB image. The size comes from
	 * the rotated, scaled extent: a 612 by 792 crop at 144 dpi and rotation 90 gives a 1584 by
	 * 1224 image.
	 */
	public BufferedImage renderImage(int dpi) throws PdfException {
		TransformInfo transInfo = GeometryUtil.getScaledRotation(
				Math.toRadians(getRotation()), dpi / 72.0,
				getCropWidth(), getCropHeight());

		int w = (int) Math.abs(transInfo.extent.getX());
		int h = (int) Math.abs(transInfo.extent.getY());

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		RasterTarget g = new RasterTarget(image);
		// A colour with alpha 0 keeps the background transparent where nothing is drawn.
		g.graphics.setColor(new Color(255, 255, 255, 0));
		g.graphics.fillRect(0, 0, w, h);
		g.graphics.clipRect(0, 0, w, h);

		// apply the transformation
		g.graphics.transform(transInfo.transform);
		// getCropY is measured down from the media top, so this shift puts the crop box's top-left
		// corner at the image origin.
		g.graphics.translate(-getCropX(), -getCropY());

		Logger.beginCapture();
		renderElements(g);
		renderAnnotations(g, false, Settings.getRenderOptions(), true);

		g.graphics.dispose();

		Logger.endCapture("Error getting image for page.");
		return ImageUtil.toCompatibleImage(image);

	}

	/**
	 * Renders one region at the given dpi; the region is in 72-dpi units of the rotated page with
	 * its origin at the crop box's top-left. A region of 100,100,200,50 at 144 dpi gives a 400 by
	 * 100 image, and ceil keeps any partial pixel at the edge.
	 */
	public BufferedImage renderRegion(Rectangle2D region, int dpi)
			throws PdfException {
		double scale = dpi / 72.0;
		int w = (int)Math.ceil((region.getWidth() * scale));
		int h = (int)Math.ceil((region.getHeight() * scale));

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		RasterTarget g = new RasterTarget(image);
		g.graphics.setColor(new Color(255, 255, 255, 0));
		g.graphics.fillRect(0, 0, w, h);

		// apply the transformation
		g.graphics.scale(scale, scale);
		// apply the transformation
		g.graphics.translate(-region.getX(), -region.getY());
		// Applied after the region shift, so the rotation and crop offset act on page coordinates
		// before the region is cut out.
		TransformInfo transInfo = GeometryUtil.getRotation(
				Math.toRadians(getRotation()), getCropWidth(),
				getCropHeight());
		g.graphics.transform(transInfo.transform);
		g.graphics.translate(-getCropX(), -getCropY());

		renderElements(g);
		renderAnnotations(g, false, Settings.getRenderOptions(), true);

		g.graphics.dispose();

		Logger.endCapture("Error getting image for page.");
		return ImageUtil.toCompatibleImage(image);
	}

	/**
	 * Renders in export mode, restores the previous mode, then encodes a JPEG at the given quality
	 * with the dpi written as dots-per-inch density.
	 */
	public void writeJpeg(OutputStream outputStream, int dpi, float quality)
			throws IOException, PdfException {

		boolean savedEnv = Settings.isExportMode();
		Settings.setExportMode(true);
		BufferedImage image = renderImage(dpi);
		Settings.setExportMode(savedEnv);

		JPEGImageEncoder jpegEncoder = JPEGCodec
				.createJPEGEncoder(outputStream);

		JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(image);
		param.setDensityUnit(JPEGEncodeParam.DENSITY_UNIT_DOTS_INCH);
		param.setXDensity(dpi);
		param.setYDensity(dpi);
		param.setQuality(quality, true);
		jpegEncoder.encode(image, param);

		outputStream.flush();
	}

	/**
	 * Renders in export mode like writeJpeg and hands the image to TiffWriter with the dpi for
	 * both axes.
	 */
	public void writeImage(OutputStream out, int dpi) throws PdfException,
			IOException {

		boolean savedEnv = Settings.isExportMode();
		Settings.setExportMode(true);
		BufferedImage img = renderImage(dpi);
		Settings.setExportMode(savedEnv);

		TiffWriter.write(out, img, dpi, dpi);
	}

	/**
	 * Same as writeImage but hands the render to PngWriter.
	 */
	public void writeBitmap(OutputStream out, int dpi) throws PdfException,
			IOException {

		boolean savedEnv = Settings.isExportMode();
		Settings.setExportMode(true);
		BufferedImage img = renderImage(dpi);
		Settings.setExportMode(savedEnv);

		PngWriter.write(out, img, dpi, dpi);
	}

	/**
	 * The resolution is truncated to whole dpi, so 150.7 renders at 150.
	 */
	public void writeWithFormat(OutputStream out, double resolution,
			String format) throws IOException, PdfException {
		writeWithParams(out, new ImageOptions((int) resolution, format));
	}

	/**
	 * Here export mode stays on until ImageWriter has finished, not only during rendering.
	 */
	public void writeWithParams(OutputStream out, ImageOptions params)
			throws IOException, PdfException {
		boolean savedEnv = Settings.isExportMode();
		Settings.setExportMode(true);
		ImageWriter.write(out, renderImage(params.getDpi()),
				params);
		Settings.setExportMode(savedEnv);
	}

	/**
	 * Return the MediaBox for this page in native PDF UserSpace (72 dpi, no
	 * rotation, origin at lower left). Can be null if no MediaBox specified by
	 * page.
	 * 
	 * @return MediaBox for the page.
	 */
	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	/**
	 * Narrowed to float and widened back, so the result carries float precision only.
	 */
	public double getMediaHeight() {
		return (float) mediaBox.getHeight();
	}

	public double getMediaWidth() {
		return (float) mediaBox.getWidth();
	}

	/**
	 * Width, height and origin as seen through the Page interface come from the crop box, while
	 * getPageBox gives the media box.
	 */
	public double getWidth() {
		return getCropWidth();
	}

	public double getHeight() {
		return getCropHeight();
	}

	public double getOriginX() {
		return getCropX();
	}

	public double getOriginY() {
		return getCropY();
	}

	public Rectangle2D getPageBox() {
		return getMediaBox();
	}

	public Vector getAnnotationList() throws PdfException {
		return getAnnotations2();
	}

	/**
	 * The crop box size as displayed: width and height swap at 90 and 270 degrees.
	 */
	public Rectangle2D getPaperSize() {
		// A crop of 612 by 792 at rotation 90 or 270 gives a paper size of 792 by 612.
		if (rotation % 180 != 0) {
			return new Rectangle2D.Double(0, 0, getCropHeight(), getCropWidth());
		}
		return new Rectangle2D.Double(0, 0, getCropWidth(), getCropHeight());
	}

	/**
	 * The whole paper is imageable.
	 */
	public double getImageableX() {
		return 0;
	}

	public double getImageableY() {
		return 0;
	}

	/**
	 * The imageable area equals the paper size, so it follows rotation the same way.
	 */
	public double getImageableWidth() {
		return getPaperSize().getWidth();
	}

	public double getImageableHeight() {
		return getPaperSize().getHeight();
	}

	public double getCropWidth() {
		return cropBox.getWidth();
	}

	public double getCropHeight() {
		return cropBox.getHeight();
	}

	public double getCropX() {
		return cropBox.getX();
	}

	/**
	 * Distance from the media top down to the crop top, which is the crop's y in top-down space;
	 * media 0,0,612,792 with crop 0,0,612,700 gives 92.
	 */
	public double getCropY() {
		return mediaBox.getHeight() + mediaBox.getY()
				- (cropBox.getY() + cropBox.getHeight());
	}

	/**
	 * Top edge of the media box in PDF user space; annotations use it to convert between PDF and
	 * top-down coordinates.
	 */
	double getMediaTop() {
		return mediaBox.getHeight() + mediaBox.getY();
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Writes Rotate, drops the element cache and fires an event with this page's index.
	 */
	public void setRotation(int r) {
		rotation = r;
		pageDict.put("Rotate", new PdfNumber(r));
		renderCache = new SoftReference(null);
		fireEvent(new DocumentEvent(document, 13, document.indexOfPage(this)));
	}

	PdfDictionary getPageDictionary() {
		return pageDict;
	}

	Resources getResourcesDict() {
		return resources;
	}

	public PdfDocument getDocument() {
		return document;
	}

	/**
	 * Loads annotations if needed, then points each one at parentDict as its page dictionary and
	 * regenerates its appearance through the document's writer.
	 */
	void attachAnnotations(PdfDictionary parentDict) throws PdfException {
		if (annotations == null) {
			annotations = loadAnnotations();
		}
		if (annotations != null) {
			for (int i = 0; i < annotations.size(); i++) {
				Annotation a = (Annotation) annotations.get(i);
				a.setPageDictionary(parentDict);
				AnnotationUtil.updateAppearance(document
						.getWriter(), a, document);
			}
		}
	}

	/**
	 * Drops the cached elements so the next render parses Contents again, and notifies listeners
	 * with this page's index.
	 */
	public void invalidate() {
		renderCache = new SoftReference(null);
		fireEvent(new DocumentEvent(document, 1, document.indexOfPage(this)));
	}

	/**
	 * Creates the AcroForm if absent, builds a field with bounds in top-down page space using the
	 * media top and rotation, and registers it with the default font. Only the field's first
	 * widget is placed on this page, and only if the field has one.
	 */
	public FormField addFormField(String fieldName, Rectangle2D bounds)
			throws PdfException {
		AcroForm f = (AcroForm) document.getAcroForm();
		if (f == null) {
			f = document.createAcroForm();
		}
		FormField field = FormField.create(f, null, fieldName, bounds,
				getMediaTop(), getRotation());
		f.addFieldObject(document.getWriter(),
				document.getDefaultFont(), field);

		// add the field's widget to this page
		if (field.getWidgets() != null && field.getWidgets().size() > 0) {
			WidgetAnnotation widget = (WidgetAnnotation) field.getWidgets().get(0);
			widget.setRectangle(bounds);
			insertAnnotation(widget, true);
		}

		return field;
	}

	/**
	 * Adds an unsigned signature field with one widget at bounds (top-down page space) to the
	 * form, which is created if needed.
	 */
	public SignatureField addSignatureField(String fieldName, Rectangle2D bounds) throws PdfException {
		// The form dictionary is created first if the document has none.
		AcroForm f = (AcroForm) document.getAcroForm();
		if (f == null) {
			f = document.createAcroForm();
		}
		PdfDictionary dict = new PdfDictionary();
		dict.put("FT", new PdfName("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("T", new PdfString(fieldName)); //$NON-NLS-1$
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
		// F 4 sets the Print annotation flag.
		dict.put("F", new PdfNumber(4)); //$NON-NLS-1$
		SignatureField field = (SignatureField) FormField.create(f, null, dict, null, null, 0, 0, true, null);
		f.addFieldObject(document.getWriter(), document.getDefaultFont(), field);

		WidgetAnnotation widget = (WidgetAnnotation) field.getWidgets().get(0);
		widget.setMediaTop(getMediaTop());
		widget.setRectangle(bounds);
		insertAnnotation(widget, true);
		return field;
	}

	/**
	 * Inserts a duplicate, so the given annotation stays off this page, and returns the duplicate
	 * that was placed.
	 */
	public AnnotationItem addAnnotationRef(AnnotationItem annot) throws PdfException {
		Annotation a = ((Annotation) annot).duplicate();
		insertAnnotation(a, true);
		return a;
	}

	public void addAnnotation(AnnotationItem annot) throws PdfException {
		insertAnnotation(annot, true);
	}

	/**
	 * Adds the annotation's dictionary to Annots, sets its P to this page, and appends it to the
	 * in-memory list. A linked popup is placed in Annots ahead of its parent.
	 */
	void insertAnnotation(AnnotationItem annot, boolean firePublicEvent)
			throws PdfException {

		Annotation annotation = (Annotation) annot;
		PdfDictionary annotDict = annotation.getDictionary();
		// Rejects an annotation with no dictionary, and one whose P shows it already sits on a
		// page.
		if (annotDict == null)
			throw new PdfException(
					"Error adding annotations - null dictionary");

		if (annotDict.getDirect("P") != null)
			throw new PdfException("Annotation already belongs to a page.");

		// check modify permisions
		Permissions permissions = document.getPermissions();
		// Refused only when permissions exist and allow neither modifying annotations nor filling
		// forms.
		if (permissions != null && !permissions.canModifyAnnotations()
				&& !permissions.canFillForms()) {
			throw new PermissionException(Messages.bundle
					.get("Nopermissiontomodifyannotations"));
		}

		// Loads the list before Annots gains the new entry, so the list exists for the add below
		// and a later load cannot pick the new entry up a second time.
		getAnnotations2();

		PdfArray annots;
		PdfObject x = pageDict.get("Annots");
		if (x != null && x instanceof PdfArray) {
			annots = (PdfArray) x;
		} else {
			annots = new PdfArray();
			pageDict.put("Annots", annots);
		}

		// check for popup dictionary and add it if available
		PdfDictionary popupDict = (PdfDictionary) annotDict
				.get("Popup");
		if (popupDict != null) {
			// Parent is removed before localRef so copying a popup from another file does not also
			// copy its old parent; it is set again below to the new annotation's reference.
			popupDict.remove("Parent");
			annots.add(localRef(popupDict));
			annotDict.put("Popup", popupDict.getRef());
		}

		PdfObjectRef annotRef = localRef(annotDict);
		annots.add(annotRef);
		// P marks the annotation as placed; removeAnnotationEntry clears it again.
		annotDict.put("P", pageDict.getRef());
		// popup dictionary must have a reference to this annotation
		if (popupDict != null) {
			popupDict.put("Parent", annotRef);
		}

		annotations.add(annot);
		annotation.setMediaTop(getMediaTop());
		if (firePublicEvent) {
			fireEvent(new DocumentEvent(document, 8, getPageIndex(), annot));
		}
	}

	/**
	 * The dictionary's reference in this document; one from another file (an FDF, another PDF) is
	 * replaced by a new object here, with everything it reaches.
	 */
	private PdfObjectRef localRef(PdfDictionary d) throws PdfException {
		PdfObjectRef ref = d.getRef();
		// A reference counts as local only when its owner is this document's writer; anything else
		// is added through addResolvedObject.
		return ref != null && ref.getOwner() == document.getWriter() ? ref : document.getWriter().addResolvedObject(d);
	}

	/**
	 * Drops from the list the popups whose entry left Annots with their parent.
	 */
	private void dropRemovedPopups() throws PdfException {
		// Entries are compared by object identity, and the list is walked backward so a removal
		// does not shift indices that are still to be visited.
		PdfArray arr = (PdfArray) pageDict.get("Annots");
		for (int i = annotations.size() - 1; i >= 0; i--) {
			if (annotations.get(i) instanceof PopupAnnotation) {
				PdfDictionary d = ((Annotation) annotations.get(i)).getDictionary();
				boolean listed = false;
				for (int k = 0; arr != null && k < arr.size() && !listed; k++)
					listed = arr.get(k) == d;
				if (!listed)
					annotations.remove(i);
			}
		}
	}

	public int getPageIndex() {
		return document.indexOfPage(this);
	}

	/**
	 * Removes the annotation from Annots and the list, removes its popup from Annots and the list,
	 * and removes any state replies that carry a state model. A widget's field is also removed
	 * from the AcroForm. An annotation not in the list raises "Invalid annotation reference".
	 */
	public void removeAnnotation(AnnotationItem annot) throws PdfException {
		Annotation a = (Annotation) annot;
		getAnnotations2();
		int index = annotations.indexOf(annot);
		if (index >= 0) {
			removeAnnotationEntry(a);
			annotations.remove(annot);
			if (a.getPopup() != null) {
				removeAnnotationRef(a.getPopup().getDictionary());
				dropRemovedPopups();
			}

			// Each state reply is removed through this same method, so it must also be in this
			// page's list, or that call throws.
			if (a.getStateReplies() != null) {
				Set<String> replyKeys = (Set<String>) a
						.getStateReplies().keySet();
				Vector replies;
				for (String key : replyKeys) {
					replies = a.getStateReplyList(key);

					for (int i = 0; i < replies.size(); i++) {
						Annotation reply = (Annotation) replies.get(i);
						if (reply instanceof ReplyAnnotation
								&& ((ReplyAnnotation) reply).getStateModel() != null) {
							removeAnnotation(reply);
						}
					}
				}
			}

			if (annot instanceof WidgetAnnotation && getDocument().getAcroForm() != null) {
				FormField node = ((WidgetAnnotation)annot).getField();
				((AcroForm) getDocument().getAcroForm()).removeField(node);
			}
			fireEvent(new DocumentEvent(document, 10, getPageIndex(), annot));
		} else {
			throw new PdfException("Invalid annotation reference");
		}
	}

	/**
	 * Removes the Annots entry identical to the given dictionary and leaves its P untouched; an
	 * absent Annots array or entry raises "Inconsistent annotation state.".
	 */
	private void removeAnnotationRef(PdfDictionary annotDict)
			throws PdfException {
		PdfArray arr = (PdfArray) pageDict.get("Annots");
		if (arr == null) {
			throw new PdfException("Inconsistent annotation state.");
		}
		for (int i = 0; i < arr.size(); i++) {
			PdfObject a = arr.get(i);
			if (a == annotDict) {
				arr.remove(i);
				return;
			}
		}

		throw new PdfException("Inconsistent annotation state.");
	}

	/**
	 * Like removeAnnotationRef, but every Annots entry is cast to PdfDictionary and the matched
	 * one loses its P entry.
	 */
	private void removeAnnotationEntry(Annotation a) throws PdfException {
		PdfArray arr = (PdfArray) pageDict.get("Annots");
		if (arr == null) {
			throw new PdfException("Inconsistent annotation state.");
		}
		for (int i = 0; i < arr.size(); i++) {
			PdfDictionary d = (PdfDictionary) arr.get(i);
			if (d == a.getDictionary()) {
				arr.remove(i);
				// off its page, it can be added again
				d.remove("P");
				return;
			}
		}

		throw new PdfException("Inconsistent annotation state.");
	}

	/**
	 * Draws the image at its own pixel size, since zero width and height fall back to the image's
	 * dimensions.
	 */
	public void drawImage(Image img, int x, int y, Color fillColor,
			AffineTransform transform, ImageParams params) throws PdfException {
		drawImageScaled(img, x, y, 0, 0, fillColor, transform,
				params);
	}

	/**
	 * Draws the image inside a q/Q pair, optionally over a filled rectangle in fillColor. A width
	 * or height of zero or less falls back to the image's own size.
	 */
	public void drawImageScaled(Image img, int x, int y, int w, int h,
			Color fillColor, AffineTransform transform,
			ImageParams params) throws PdfException {

		ImageRef imgRef = addImageResource(img, params);
		if (w <= 0)
			w = imgRef.width;
		if (h <= 0)
			h = imgRef.height;
		ContentStream s = getContentStream();
		s.append("q\n");

		if (fillColor != null) {
			fillShape(new Rectangle2D.Double(x, y, w, h), fillColor, 0, 0,
					transform);
		}

		// Maps the unit square onto the w by h box with y flipped: for x 10, y 20, w 100, h 50,
		// unit point (0,1) lands at (10,20), the top-left in top-down space, and (0,0) at (10,70).
		AffineTransform t = new AffineTransform(getPageTransform());
		if (transform != null) {
			t.concatenate(transform);
		}
		t.translate(x, y);
		t.translate(0, h);
		t.scale(w, -h);

		s.writeMatrix(t, " cm");
		s.append(new StringBuffer("/").append(imgRef.name).append(
				" Do\nQ\n").toString());

		invalidate();
	}

	/**
	 * Adds a new image XObject read from the file on every call and draws it at its pixel size in
	 * page units, through the same unit-square matrix as drawImageScaled.
	 */
	public void drawImageFile(File file, int x, int y, AffineTransform transform)
			throws PdfException, IOException {

		ImageXObject imgResource = ImageXObject
				.fromFile(file);

		PdfObjectRef imgRef = document.getWriter().addObject(imgResource);
		String name = resources.addXObject(pageDict, imgRef);

		ContentStream s = getContentStream();
		s.append("q\n");

		AffineTransform t = new AffineTransform(getPageTransform());
		if (transform != null) {
			t.concatenate(transform);
		}
		t.translate(x, y);
		t.translate(0, imgResource.getHeight());
		t.scale(imgResource.getWidth(), -imgResource.getHeight());

		s.writeMatrix(t, " cm");
		s.append(new StringBuffer("/").append(name).append(" Do\nQ\n")
				.toString());

		invalidate();
	}

	/**
	 * Unlike getContentsArray, this leaves the page dictionary unchanged: a single stream is
	 * wrapped in a new array, and a missing entry gives null.
	 */
	private PdfArray getContentStreams() throws PdfException {
		PdfObject x = pageDict.get("Contents");
		if (x instanceof PdfArray) {
			return (PdfArray) x;
		} else if (x instanceof PdfStream) {
			PdfArray contents = new PdfArray();
			contents.add(((PdfStream) x).getRef());
			return contents;
		} else {
			return null;
		}
	}

	/**
	 * Copies another page's content inline at the end of this page's stream, scaled and placed by
	 * computePageTransform. The other page's resources are merged in and their names rewritten
	 * where they clash.
	 */
	public void drawPageForm(PdfPage page, double destX, double destY,
			double xScale, double yScale) throws PdfException {

		PdfArray streams = page.getContentStreams();

		if (streams == null || streams.size() <= 0) {
			return;
		}

		PdfDictionary resDict = (PdfDictionary) page.pageDict
				.get("Resources");
		Hashtable names = getResourceMap(resDict);
		ContentStream cs = getContentStream();
		// q and Q isolate the copied content's state; 0 g starts it with a black fill.
		cs.append("\nq\n0 g\n");
		AffineTransform trans = computePageTransform(this, page, destX,
				destY, xScale, yScale);
		cs.writeMatrix(trans, " cm");
		boolean needSpace = false;
		for (int i = 0; i < streams.size(); i++) {
			if (needSpace) {
				cs.append(" ");
			}
			byte[] b = Resources.rewriteNames(names, (PdfStream) streams.get(i));
			if (b.length > 0) {
				cs.write(b);
				// A space goes between two streams only when the previous one ended on a
				// non-delimiter, so that "Tj" followed by "BT" is not read as "TjBT".
				needSpace = !CharClasses.isDelimiter(b[b.length - 1]);
			}
		}

		cs.append("\nQ\n");
	}

	/**
	 * Like drawPageForm, but the copy goes into a new stream inserted at the front of Contents, so
	 * it is painted beneath this page's existing content.
	 */
	public void overlayPage(PdfPage page, double destX, double destY,
			double xScale, double yScale) throws PdfException {
		PdfArray streams = page.getContentStreams();
		if (streams == null || streams.size() <= 0)
			return;

		PdfDictionary resDict = (PdfDictionary) page.pageDict
				.get("Resources");
		Hashtable nameMap = getResourceMap(resDict);

		ContentStream cs = new ContentStream();
		cs.append("q\n");
		AffineTransform trans = computePageTransform(this, page, destX,
				destY, xScale, yScale);
		cs.writeMatrix(trans, " cm");

		boolean needSpace = false;
		for (int i = 0; i < streams.size(); i++) {
			if (needSpace) {
				cs.append(" ");
			}
			byte[] b = Resources.rewriteNames(nameMap, (PdfStream) streams.get(i));
			if (b.length > 0) {
				cs.write(b);
				needSpace = !CharClasses.isDelimiter(b[b.length - 1]);
			}
		}
		cs.append("\nQ\n");

		PdfObjectRef ref = document.getWriter().addObject(cs);
		getContentsArray().insert(ref, 0);
	}

	/**
	 * Builds the matrix placing fromPage's content on this page. It branches on the rotation
	 * difference between the pages: equal rotations, a multiple of 180 degrees, or an odd quarter
	 * turn.
	 */
	private AffineTransform computePageTransform(PdfPage toPage,
			PdfPage fromPage, double destX, double destY, double xScale,
			double yScale) {
		// normalize the page rotation
		int normalizedPageRotation = (getRotation() - fromPage
				.getRotation()) % 360;

		if (normalizedPageRotation != 0) {
			// The difference is a multiple of 180 degrees: the content is turned inside fromPage's
			// crop, shifted by its scaled crop origin, and lowered by the height difference
			// between the two crops before destination and scale apply.
			if (normalizedPageRotation % 180 == 0) {
				TransformInfo trans = GeometryUtil.getRotation(
						Math.toRadians(normalizedPageRotation),
						fromPage.getCropWidth(), fromPage.getCropHeight());
				trans.transform.translate(-fromPage.getCropX() * xScale,
						-fromPage.getCropY() * yScale);

				double diff = getCropHeight()
						- fromPage.getCropHeight();
				trans.transform.translate(0, -diff);
				trans.transform.translate(destX, destY);
				trans.transform.scale(xScale, yScale);
				return trans.transform;

			} else {
				// An odd quarter turn swaps the axes, so the crop offsets, the destination and the
				// scale factors are all applied with x and y exchanged.
				TransformInfo trans = GeometryUtil.getRotation(
						Math.toRadians(normalizedPageRotation),
						fromPage.getCropWidth(), fromPage.getCropHeight());
				trans.transform.translate(-fromPage.getCropY() * yScale,
						-fromPage.getCropX() * xScale);

				TransformInfo toPageTrans = GeometryUtil.getRotation(
						Math.toRadians(toPage.getRotation()), toPage
								.getCropWidth(), toPage.getCropHeight());

				double diff = Math.abs(toPageTrans.extent.getY()) - Math.abs(trans.extent.getY());
				trans.transform.translate(-diff, 0);
				trans.transform.translate(destY, destX);
				trans.transform.scale(yScale, xScale);
				return trans.transform;

			}
		} else {
			// With equal rotations destY is measured down from the top: identical 612 by 792 crops
			// at the origin with scale 0.5 and dest 0,0 give a y of 792 minus 396, which is 396,
			// so the copy's top meets this page's crop top.
			destX = cropBox.getX() - fromPage.cropBox.getX()
					+ destX;
			destY = cropBox.getMaxY()
					- fromPage.cropBox.getMaxY() * yScale - destY;
			return new AffineTransform(xScale, 0, 0, yScale,
					destX, destY);
		}
	}

	/**
	 * Maps top-down, rotated page coordinates into PDF user space by flipping y about the crop
	 * top, then rotating by the negative page rotation.
	 */
	private AffineTransform getPageTransform() {
		if (pageTransform == null) {
			pageTransform = new AffineTransform(1, 0, 0, -1, cropBox.getX(),
					cropBox.getY() + cropBox.getHeight());

			// After rotating, the rotated crop corner shows which axis went negative and needs
			// shifting back; for a 612 by 792 crop at 90 degrees, (612,792) becomes (-792,612), so
			// x is translated by -792.
			if (rotation != 0) {
				pageTransform.rotate(Math.toRadians(-rotation));

				Point2D pt = new Point2D.Double(cropBox.getWidth(),
						cropBox.getHeight());
				AffineTransform.getRotateInstance(Math.toRadians(rotation))
						.transform(pt, pt);

				if (pt.getX() < 0) {
					this.pageTransform.translate(pt.getX(), 0);
				}

				if (pt.getY() < 0) {
					this.pageTransform.translate(0, pt.getY());
				}
			}
		}
		return pageTransform;
	}

	/**
	 * Writes the shape as a filled path through the page transform combined with the caller's
	 * transform; a PdfException is rethrown unchecked with only its message.
	 */
	public void fillShape(Shape s, Paint p, double offx, double offy,
			AffineTransform transform) {
		try {
			ContentStream cs = getContentStream();
			cs.setFillPaint(p, this);

			AffineTransform t = new AffineTransform(getPageTransform());
			if (transform != null) {
				t.concatenate(transform);
			}
			cs.writePath(s.getPathIterator(t), offx, offy, "f");

			invalidate();
		} catch (PdfException e) {
			throw new RuntimeException(e.getMessage());
		}

	}

	/**
	 * Widgets, popups, and form or stamp annotations that have an appearance take the first
	 * branch. In it, only form-type annotations that can be flattened are drawn into the content
	 * and removed; the rest are left on the page. Every other annotation is painted through a
	 * Graphics2D into the content and then removed.
	 */
	public void redrawAnnotation(AnnotationItem annotation)
			throws PdfException {
		getAnnotations2();
		if (annotations != null) {
			int index = annotations.indexOf(annotation);
			if (index < 0) {
				throw new PdfException("Invalid annotation reference");
			}
			// Events are off while drawing and back on before removeAnnotation, so only the
			// removal event reaches listeners.
			setEventsEnabled(false);

			if (annotation instanceof WidgetAnnotation
					|| annotation instanceof PopupAnnotation
					|| (isFormAnnotation(annotation) && ((Annotation) annotation)
							.getAppearance() != null)) {

				if (isFormAnnotation(annotation) && ((Annotation) annotation).canFlatten()) {
					flattenFormAnnotation(annotation);

					setEventsEnabled(true);
					removeAnnotation(annotation);

					return;
				}
				setEventsEnabled(true);
			} else {
				TransformInfo transInfo = GeometryUtil.getRotation(
						Math.toRadians(getRotation()), getCropWidth(),
						getCropHeight());
				// The graphics get the page rotation and crop offset, then a shift to the
				// annotation's top-left corner, so paint works in coordinates relative to its
				// bounds.
				Graphics2D g = this.createGraphics();
				g.transform(transInfo.transform);
				g.translate(-getCropX(), -getCropY());

				Rectangle2D bounds = annotation.getBounds();
				g.translate(bounds.getX(), bounds.getY());

				annotation.paint(g);
				g.translate(-bounds.getX(), -bounds.getY());

				setEventsEnabled(true);
				removeAnnotation(annotation);
			}
		}

	}

	/**
	 * Paints each annotation that is not a widget, popup or OtherAnnotation into the page content
	 * when it is printable or drawHiddenAnnotations is set. All annotations of those kinds are
	 * then removed, including any left unpainted.
	 */
	public void redrawAnnotations(boolean drawHiddenAnnotations)
			throws PdfException {
		getAnnotations2();
		if (annotations != null) {
			setEventsEnabled(false);

			TransformInfo transInfo = GeometryUtil
					.getRotation(Math.toRadians(getRotation()),
							getCropWidth(), getCropHeight());
			Graphics2D g = this.createGraphics();
			g.transform(transInfo.transform);
			g.translate(-getCropX(), -getCropY());

			for (int i = 0; i < annotations.size(); i++) {
				Annotation a = (Annotation) annotations.get(i);

				if (!(a instanceof WidgetAnnotation)
						&& !(a instanceof PopupAnnotation)
						&& !(a instanceof OtherAnnotation)) {
					if (a.isPrintable() || drawHiddenAnnotations) {
						Rectangle2D bounds = a.getBounds();

						g.translate(bounds.getX(), bounds
								.getY());
						a.paint(g);
						g.translate(-bounds.getX(), -bounds
								.getY());
					}
				}
			}
			setEventsEnabled(true);
			removeNonFormAnnotations();
		}
	}

	/**
	 * Removes every annotation that is not a widget, popup or OtherAnnotation, together with its
	 * popup's Annots entry. The orphaned popup list entries are dropped once at the end.
	 */
	public void removeNonFormAnnotations() throws PdfException {
		getAnnotations2();
		int removedAnnotations = 0;
		for (int i = 0; i < annotations.size(); i++) {
			Annotation a = (Annotation) annotations.get(i);

			if (!(a instanceof WidgetAnnotation)
					&& !(a instanceof PopupAnnotation)
					&& !(a instanceof OtherAnnotation)) {

				removeAnnotationEntry(a);
				annotations.remove(i);
				if (a.getPopup() != null) {
					removeAnnotationRef(a.getPopup().getDictionary());
				}
				// Steps back after a removal so the element that shifted into index i is checked
				// too.
				i--;
				removedAnnotations++;
			}
		}

		// The cache is cleared and an event fired only when something was removed.
		if (removedAnnotations > 0) {
			dropRemovedPopups();
			renderCache = new SoftReference(null);
			fireEvent(new DocumentEvent(document, 9, document
							.indexOfPage(this)));

		}
	}

	/**
	 * Flattens only widgets, walking backward because every visited widget leaves the list.
	 * Widgets that are invisible (unless hidden is set), non-printable (unless noPrint is set), or
	 * hidden are removed without being drawn; the rest are drawn from their appearance and
	 * removed.
	 */
	void flattenAnnotations(boolean hidden, boolean noPrint)
			throws PdfException {
		getAnnotations2();
		if (annotations != null) {
			setEventsEnabled(false);

			for (int i = annotations.size() - 1; i >= 0; i--) {
				Annotation a = (Annotation) annotations.get(i);
				if (a instanceof WidgetAnnotation) {
					if ((a instanceof InvisibleAnnotation && !hidden)
							|| (!a.isPrintable() && !noPrint)
							|| a.isHidden()) {
						removeAnnotation(a);
					} else {
						drawAnnotationForm((WidgetAnnotation) a);
					}
				}
			}
			renderCache = new SoftReference(null);
			setEventsEnabled(true);
			fireEvent(new DocumentEvent(document, 6, document
							.indexOfPage(this)));
		}
	}

	/**
	 * Prepares another object's resources for use on this page and returns the old-to-new name map
	 * to rewrite its content with. With no resources given it returns null. With no page
	 * resources, the given dictionary becomes this page's Resources as is, and null is returned
	 * because no name can clash.
	 */
	private Hashtable getResourceMap(PdfDictionary resDict)
			throws PdfException {

		if (resDict != null) {
			PdfDictionary resources = (PdfDictionary) pageDict
					.get("Resources");
			if (resources != null) {
				// copy in resources from given page, and objects of another document into this one
				Hashtable nameMap = Resources.merge(resources, resDict);
				Hashtable copied = new Hashtable();
				// References are resolved into this document's writer, so objects belonging to
				// another document become objects of this one; one copied table is shared by all
				// the walks.
				document.getWriter().resolveReferences(resources, copied);
				// a category dictionary that is an object of this document is walked as well
				for (Enumeration e = resDict.keys(); e.hasMoreElements();)
					document.getWriter().resolveReferences(resources.get((String) e.nextElement()), copied);

				// make sure page has all needed resources
				this.resources.setPageResources(resources);
				return nameMap;
			} else {
				pageDict.put("Resources", resDict);
			}
		}
		return null;
	}

	/**
	 * Regenerates the widget's appearance and copies it into the page content, then removes the
	 * widget. Removal also happens when there is no appearance stream. While drawing, rotation is
	 * set to 0 and then restored, and each setRotation call also rewrites Rotate and fires an
	 * event.
	 */
	public void drawAnnotationForm(WidgetItem annot) throws PdfException {
		WidgetAnnotation wa = (WidgetAnnotation) annot;
		AnnotationUtil.updateAppearance(document
				.getWriter(), wa, document);
		PdfStream form = wa.getAppearanceStream();
		if (form != null) {
			int curRot = rotation;
			if (rotation != 0) {
				setRotation(0);
			}

			PdfDictionary resDict = (PdfDictionary) form
					.get("Resources");
			Hashtable nameMap = getResourceMap(resDict);

			ContentStream cs = getContentStream();
			cs.append("\nq\n0 g\n");
			Rectangle2D r = annot.getBounds();

			// Places the form's origin at the annotation's bottom-left in top-down space, minus
			// the crop offset, and flips y; bounds 100,100,200,50 put it at (100,150) before the
			// crop shift.
			AffineTransform trans = new AffineTransform(
					getPageTransform());
			trans.translate(r.getX(), r.getY() + r.getHeight());
			trans.translate(-getCropX(), -getCropY());
			trans.scale(1, -1);

			cs.writeMatrix(trans, " cm");

			cs.write(Resources.rewriteNames(nameMap, form));
			cs.append("\nQ\n");
			if (rotation != curRot) {
				setRotation(curRot);
			}

		}
		removeAnnotation(annot);
		fireEvent(new DocumentEvent(document, 6, document.indexOfPage(this)));

	}

	/**
	 * Like drawAnnotationForm but for form-type annotations: the copied stream is bracketed by
	 * pushState and popState, and the annotation is left in place for the caller to remove.
	 */
	private void flattenFormAnnotation(AnnotationItem annotation)
			throws PdfException {

		FormAnnotation fa = (FormAnnotation) annotation;
		PdfStream form = fa.getFormStream();

		if (form != null) {
			int curRot = rotation;
			if (rotation != 0) {
				setRotation(0);
			}

			PdfDictionary res = (PdfDictionary) form
					.get("Resources");

			Hashtable resourceMap = getResourceMap(res);
			// A null map with form resources present means the page had none and adopted the
			// form's dictionary, so the resource manager is pointed at it.
			if (resourceMap == null && (PdfDictionary) form.get("Resources") != null) {
				this.resources.setPageResources((PdfDictionary) pageDict
						.get("Resources"));
			}
			ContentStream contentStream = getContentStream();
			contentStream.pushState();

			Rectangle2D rectBounds = annotation.getBounds();

			AffineTransform trans = new AffineTransform(
					getPageTransform());
			trans.translate(rectBounds.getX(), rectBounds.getY()
					+ rectBounds.getHeight());
			trans.translate(-getCropX(), -getCropY());
			trans.scale(1, -1);

			contentStream.writeMatrix(trans, " cm");

			contentStream.write(Resources.rewriteNames(resourceMap, form));
			// The form's last operator may end the stream without a line break.
			contentStream.append("\n");

			contentStream.popState();

			if (rotation != curRot) {
				setRotation(curRot);
			}

			invalidate();
		}
	}
	
	/**
	 * Stamp annotations count as form annotations here alongside FormAnnotation.
	 */
	private boolean isFormAnnotation(AnnotationItem annot){
		Annotation a = (Annotation)annot;
		return a instanceof FormAnnotation || a instanceof StampAnnotation;

	}

	/**
	 * Same as fillShape but strokes the path with the stroke paint.
	 */
	public void strokeShape(Shape s, Paint p, double offx, double offy,
			AffineTransform transform) {
		try {
			ContentStream cs = getContentStream();
			cs.setStrokePaint(p, this);

			AffineTransform t = new AffineTransform(getPageTransform());
			if (transform != null) {
				t.concatenate(transform);
			}
			cs.writePath(s.getPathIterator(t), offx, offy, "S");

			invalidate();
		} catch (PdfException e) {
			throw new RuntimeException(e.getMessage());
		}

	}

	/**
	 * Writes text in one of three ways. With no font reference, the glyph outlines are filled.
	 * Symbol and ZapfDingbats get the string's raw bytes. Other fonts get the encoder's bytes, or
	 * the text is split into segments when some characters cannot be encoded.
	 */
	public void drawText(String text, Font font, Paint color, double offx,
			double offy, AffineTransform transform) throws PdfException {
		ContentStream cs = getContentStream();
		String fontRef = addFontResource(font, true);

		if (fontRef == null) {
			FontRenderContext frc = new FontRenderContext(transform, true,
					true);
			GlyphVector gv = font.createGlyphVector(frc, text);
			Shape shape = gv
					.getOutline((float) offx, (float) offy);

			fillShape(shape, color, 0, 0, transform);
			invalidate();

			return;
		} else {
			if ("ZapfDingbats".equalsIgnoreCase(font.getName())
					|| "Symbol".equalsIgnoreCase(font.getName())) {
				writeTextBytes(cs, font, fontRef, color, offx, offy,
						transform, new PdfString(text).getBytes(), true);
				invalidate();

				return;
			}
		}
		// make sure all the characters on the page can be encoded in the given
		// font.
		byte[] b = TextEncoder.getInstance().encode(text, true);
		if (b != null) {
			writeTextBytes(cs, font, fontRef, color, offx, offy, transform, b,
					false);
			invalidate();
		} else {
			// font can't encode all characters send to be rendered separately.
			FontRenderContext frc = new FontRenderContext(transform, true,
					true);

			// Segments of type 0 are written as text and the rest as filled outlines, with offx
			// advancing by each piece's measured width. Each segment's byte count is used as its
			// character count, so segments of 3 and 2 bytes cover substrings 0 to 3 and 3 to 5.
			Vector glyphSegs = TextEncoder.getInstance()
					.splitSegments(text);

			int i = 0;
			EncodedSegment s;
			for (int j = 0; j < glyphSegs.size(); j++) {
				s = (EncodedSegment) glyphSegs
						.get(j);

				if (s.getType() == 0) {
					writeTextBytes(cs, font, fontRef, color, offx, offy,
							transform, s.getBytes(), false);
					offx += font.getStringBounds(
							text.substring(i, i + s.getBytes().length), frc).getWidth();
					i += s.getBytes().length;
				} else {
					GlyphVector gv = font.createGlyphVector(frc, text
							.substring(i, i + s.getBytes().length));
					Shape shape = gv.getOutline((float) offx,
							(float) offy);
					this.fillShape(shape, color, 0, 0, transform);
					offx += gv.getLogicalBounds().getWidth();
					i += s.getBytes().length;
				}
			}
			invalidate();
		}
	}

	/**
	 * Writes one BT/ET block. The text matrix is the page transform times the caller's transform,
	 * shifted to the offsets, times the font transform, then flipped in y so glyphs stand upright
	 * after the page transform's flip.
	 */
	private void writeTextBytes(ContentStream contentStream, Font font,
			String fontRef, Paint color, double offx, double offy,
			AffineTransform transform, byte[] textBytes,
			boolean symbolicTypeFont) throws PdfException {

		contentStream.setTextPaint(color, this);
		contentStream.append("BT\n");

		AffineTransform t = new AffineTransform(getPageTransform());
		if (transform != null) {
			t.concatenate(transform);
		}
		t.translate(offx, offy);

		t.concatenate(font.getTransform());
		t.scale(1, -1);

		contentStream.writeMatrix(t, " Tm");
		contentStream.append(new StringBuffer("/").append(fontRef).append(" ")
				.toString());
		contentStream.writeNumber(font.getSize2D());
		contentStream.append(" Tf\n");

		contentStream.append(new PdfString(textBytes, 0).toString());

		contentStream.append(" Tj\n");
		contentStream.append("ET\n");
	}

	public Rectangle2D getBleedBox() {
		return bleedBox;
	}

	public Rectangle2D getTrimBox() {
		return trimBox;
	}

	public Rectangle2D getArtBox() {
		return artBox;
	}

	/**
	 * Writes the new CropBox, keeps a copy of the rectangle, loads annotations if needed and hands
	 * each the current media top, then fires an event with this page's index.
	 */
	public void setCropBox(Rectangle2D cropBox) throws PdfException {
		PdfArray crop = BoxUtil.toArray(cropBox);
		pageDict.put("CropBox", crop);
		this.cropBox = (Rectangle2D) cropBox.clone();
		if (annotations == null) {
			annotations = loadAnnotations();
		}

		if (annotations != null) {
			double mediaTop = getMediaTop();
			for (int i = 0; i < annotations.size(); i++) {
				Annotation annot = (Annotation) annotations.get(i);

				annot.setMediaTop(mediaTop);
			}

		}
		// listeners need to recalculate the page geometry
		fireEvent(new DocumentEvent(document, 13, document.indexOfPage(this)));
	}

	/**
	 * Bleed, trim and art setters each write the box to the dictionary, keep a copy so later
	 * changes to the caller's rectangle have no effect, and fire an event.
	 */
	public void setBleedBox(Rectangle2D bleedBox) {
		PdfArray bleed = BoxUtil.toArray(bleedBox);
		pageDict.put("BleedBox", bleed);
		this.bleedBox = (Rectangle2D) bleedBox.clone();

		fireEvent(new DocumentEvent(document, 7, document.indexOfPage(this)));
	}

	public void setTrimBox(Rectangle2D trimBox) {
		PdfArray trim = BoxUtil.toArray(trimBox);
		pageDict.put("TrimBox", trim);
		this.trimBox = (Rectangle2D) trimBox.clone();

		fireEvent(new DocumentEvent(document, 7, document.indexOfPage(this)));
	}

	public void setArtBox(Rectangle2D artBox) {
		PdfArray art = BoxUtil.toArray(artBox);
		pageDict.put("ArtBox", art);
		this.artBox = (Rectangle2D) artBox.clone();

		fireEvent(new DocumentEvent(document, 7, document.indexOfPage(this)));
	}
	

	/**
	 * Writes copies of the loaded annotations, except popups and widgets, to the given writer and
	 * appends their references. Nothing is written when the annotations were never loaded.
	 */
	void exportAnnotations(PdfWriter writer, PdfArray annotationsRefs,
			int targetPageIndex) throws PdfException {

		if (annotations != null) {
			for (int i = 0; i < annotations.size(); i++) {
				Annotation a = (Annotation) annotations.get(i);
				if (a instanceof PopupAnnotation
						|| a instanceof WidgetAnnotation) {
					continue;
				}
				// The copy loses P and gains Page as the target index, and gets a unique NM when
				// it has none.
				PdfDictionary d = new PdfDictionary(a.getDictionary());
				d.remove("P");
				d.put("Page", new PdfNumber(targetPageIndex));
				if (d.get("NM") == null)
					d.put("NM", new PdfString(GeometryUtil.createUniqueName()));

				// A popup is copied without P and Parent, written first, and then linked back once
				// the copy's reference is known.
				PdfDictionary popup = (PdfDictionary) d.get("Popup");
				if (popup != null) {
					popup = new PdfDictionary(popup);
					popup.remove("P");
					popup.remove("Parent");
					d.put("Popup", writer.addObject(popup));
				}
				
				// An IRT dictionary that has an NM string is replaced by that name, so the reply
				// points to its target by name rather than by object.
				if (d.get("IRT") instanceof PdfDictionary) {
					PdfDictionary replyTo = (PdfDictionary) d.get("IRT");
					if (replyTo.get("NM") instanceof PdfString) {
						d.put("IRT", replyTo.get("NM"));
					}
				}

				PdfObjectRef ref = writer.addObject(d);

				if (popup != null) {
					popup.put("Parent", ref);
				}

				annotationsRefs.add(ref);
			}
		}
	}

	/**
	 * Applies the XML state to each loaded annotation other than popups and widgets; nothing
	 * happens before the annotations are loaded.
	 */
	public void applyAnnotationState(XmlElement as, Integer zoomLevelfactor) throws PdfException {
		if (annotations != null) {
			for (int i = 0; i < annotations.size(); i++) {
				Annotation da = (Annotation) annotations.get(i);
				if (da == null)
					continue;
				else if (da instanceof PopupAnnotation
						|| da instanceof WidgetAnnotation)
					continue;
				else{
					da.applyState(as, zoomLevelfactor);
				}
			}
		}
	}


	/**
	 * Reuses a pattern whose paint matches, or else adds a new gradient pattern built with the
	 * media top and registers it in the page resources. The name stored on the resource is
	 * returned.
	 */
	public String getGradientResource(GradientPaint p) throws PdfException {

		GradientResource res = null;
		if (gradients != null) {
			for (int i = 0; i < gradients.size(); i++) {
				GradientResource r = (GradientResource) gradients.get(i);
				if (GradientResource.matches(p, r.getPaint())) {
					res = r;
					break;
				}
			}
		} else {
			gradients = new Vector();
		}

		if (res == null) {
			res = new GradientResource("GP", p, getMediaTop());
			gradients.add(res);
			PdfObjectRef ref = document.getWriter().addObject(res);
			res.setName(resources.addPattern(pageDict, ref));
		}

		return res.getName();
	}

	/**
	 * Registers the document's graphics state for these alpha values and colour space under a page
	 * resource name. The page is also made a transparency group in DeviceRGB; an existing Group
	 * has its S and CS overwritten.
	 */
	public String getGroupResourceName(double fillAlpha, double strokeAlpha,
			String colorSpace) throws PdfException {
		PdfObjectRef ref = document.getStampRef(fillAlpha, strokeAlpha, colorSpace);
		String name = resources.addExtGState(pageDict, ref);

		PdfDictionary grp = (PdfDictionary) pageDict.get("Group");
		if (grp != null) {
			grp.put("S", new PdfName("Transparency"));
			grp.put("CS", new PdfName("DeviceRGB"));
		} else {
			grp = new PdfDictionary();
			grp.put("Type", new PdfName("Group"));
			grp.put("S", new PdfName("Transparency"));
			grp.put("CS", new PdfName("DeviceRGB"));
			pageDict.put("Group", grp);
		}

		return name;
	}

	void setDocument(PdfDocument document) {
		this.document = document;
	}

	/**
	 * A null clip resets clipping. An empty area clips to a zero-size rectangle, hiding later
	 * drawing. Any other area is written as a clipping path through the page transform. An area
	 * equal to the current one is skipped.
	 */
	public void setClip(Area clip) throws PdfException {
		ContentStream s = getContentStream();

		if (clip == null) {
			s.resetClip();
			s.clipArea = null;
		} else if (!(clip.equals(s.clipArea))) {
			// The reset comes first because a PDF clip only intersects with the one before it, so
			// a wider clip needs the earlier one undone.
			s.resetClip();

			if (clip.isEmpty()) {
				s.append("0 0 0 0 re\nW n\n");
			} else {
				s.writePath(clip.getPathIterator(getPageTransform()), 0, 0, "W n");
			}

			s.clipArea = clip;
		}
	}

	public Vector searchFirst(String searchStr, boolean caseSensitive,
			boolean wholeWords) throws PdfException {
		return super.searchFirst(searchStr, caseSensitive, wholeWords);
	}

	/**
	 * Forwards the event to the document only while events are enabled.
	 */
	private void fireEvent(DocumentEvent event) {
		if (eventsEnabled) {
			document.fireEvent(event);
		}
	}

	private void setEventsEnabled(boolean enabled) {
		this.eventsEnabled = enabled;
	}

	Resources getResourceManager() {
		return resources;
	}

	/**
	 * The next use reloads the list from Annots.
	 */
	void clearAnnotations() {
		annotations = null;
	}

	/*
	 * Get the tab order for the page.
	 */
	public String getTabOrder(){
		// Returns the Tabs name, or null when Tabs is missing or not a name, or when reading it
		// fails (the failure is logged).
		try {
			PdfObject tabOrder = pageDict.get("Tabs");
			return (tabOrder == null || !(tabOrder instanceof PdfName)) ? null: ((PdfName)tabOrder).getName();
		} catch (PdfException e) {
			LicenseValidator.logError(e);
		}
		return null;
	}
}
