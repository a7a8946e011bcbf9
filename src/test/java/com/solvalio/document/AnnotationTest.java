/*
 * Tests page annotations from listing through rendering, saving, FDF and XFDF exchange,
 * flattening, removal, restoring and permissions. Each test builds a one-page document with
 * OnePage, changes or reads its annotations, then checks the order of subtypes and sampled pixel
 * colours. Most checks are repeated on a saved and reopened copy.
 */
package com.solvalio.document;

import static org.junit.Assert.*;

import com.solvalio.core.annotations.model.Annotation;
import com.solvalio.core.annotations.model.OtherAnnotation;
import com.solvalio.core.annotations.model.ReplyAnnotation;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentListener;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PermissionException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.render.OnePage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class AnnotationTest {
	/** A red Square with an appearance, a yellow note with its popup and a reply, a blue Highlight and a Link, none but the Square with an appearance. */
	static PdfDocument annotated() throws Exception {
		// The references treat the strings as objects 5 to 11 in order. The Square's appearance is
		// object 10, the popup's Parent and the reply's IRT are the note (6), and the note's Popup
		// is 7.
		return OnePage.open(200, 200, 0, "", "<<>>/Annots[5 0 R 6 0 R 7 0 R 8 0 R 9 0 R 11 0 R]",
				"<</Type/Annot/Subtype/Square/Rect[20 20 80 80]/NM(sq1)/F 4/C[1 0 0]/AP<</N 10 0 R>>>>",
				"<</Type/Annot/Subtype/Text/Rect[100 150 120 170]/NM(t1)/F 4/C[1 1 0]/Contents(Hello)/Popup 7 0 R>>",
				"<</Type/Annot/Subtype/Popup/Rect[120 100 190 170]/Parent 6 0 R>>",
				"<</Type/Annot/Subtype/Text/Rect[100 150 120 170]/NM(r1)/IRT 6 0 R/Contents(Reply)>>",
				"<</Type/Annot/Subtype/Highlight/Rect[100 20 180 40]/NM(h1)/F 4/C[0 0 1]/QuadPoints[100 40 180 40 100 20 180 20]>>",
				"<</Type/XObject/Subtype/Form/BBox[0 0 60 60]/Length 25>>stream\n1 0 0 rg 0 0 60 60 re f\nendstream",
				"<</Type/Annot/Subtype/Link/Rect[0 0 10 10]/Border[0 0 0]>>");
	}

	static PdfDocument blank() throws Exception {
		return OnePage.open(200, 200, 0, "", "<<>>");
	}

	static PdfDocument reopen(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		return new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null);
	}

	/** Subtypes of the page's annotations, in order. */
	static String subtypes(PdfDocument doc) throws Exception {
		StringBuffer sb = new StringBuffer();
		// getAnnotations2 gives the page's annotations in their stored order.
		Vector v = doc.getPage(0).getAnnotations2();
		for (int i = 0; i < v.size(); i++)
			sb.append(((PdfName) ((Annotation) v.get(i)).getDictionary().get("Subtype")).getName()).append(' ');
		return sb.toString().trim();
	}

	/** RGB at a PDF point of the page rendered at 72 dpi. */
	static int rgb(PdfDocument doc, int x, int y) throws Exception {
		BufferedImage img = doc.getPage(0).renderImage(72);
		// Image rows run from the top, so a PDF y becomes row 200 - y. The mask drops alpha.
		return img.getRGB(x, 200 - y) & 0xFFFFFF;
	}

	static Annotation find(PdfDocument doc, String nm) throws Exception {
		Vector v = doc.getAnnotations();
		for (int i = 0; i < v.size(); i++) {
			Object name = ((Annotation) v.get(i)).getDictionary().get("NM");
			// NM prints in parentheses, which are stripped before comparing.
			if (name != null && nm.equals(name.toString().replaceAll("[()]", "")))
				return (Annotation) v.get(i);
		}
		return null;
	}

	static void assertReplyLinked(PdfDocument doc) throws Exception {
		Annotation reply = find(doc, "r1");
		assertTrue(reply instanceof ReplyAnnotation);
		// The reply's IRT must be the very dictionary of note t1.
		assertSame(find(doc, "t1").getDictionary(), reply.getDictionary().get("IRT"));
	}

	@Test
	public void listsDrawsAndKeepsAnnotations() throws Exception {
		PdfDocument doc = annotated();
		assertEquals("Square Text Popup Text Highlight Link", subtypes(doc));
		assertEquals(6, doc.getPageAnnotations(1).size());
		// A Text annotation with IRT counts as a reply, and a Link falls to OtherAnnotation.
		assertTrue(find(doc, "r1").isReply());
		assertTrue(((Annotation) doc.getPage(0).getAnnotations2().get(5)) instanceof OtherAnnotation);
		// appearance stream, and the look of a note and a highlight drawn from their entries
		assertEquals(0xFF0000, rgb(doc, 50, 50));
		// Blue comes from the Highlight's quad, and yellow from the note's rectangle 100..120 by
		// 150..170.
		assertEquals(0x0000FF, rgb(doc, 140, 25));
		assertEquals(0xFFFF00, rgb(doc, 102, 152));
		PdfDocument again = reopen(doc);
		assertEquals("Square Text Popup Text Highlight Link", subtypes(again));
		assertReplyLinked(again);
		assertEquals(0x0000FF, rgb(again, 140, 25));
	}

	@Test
	public void addsAnnotationWithEvent() throws Exception {
		PdfDocument doc = blank();
		final Vector events = new Vector();
		doc.addListener(new DocumentListener() {
			public void onEvent(DocumentEvent e) {
				events.add(e);
			}
		});
		PdfDictionary d = new PdfDictionary();
		d.put("Type", new PdfName("Annot"));
		d.put("Subtype", new PdfName("Circle"));
		d.put("Rect", rect(40, 40, 160, 160));
		d.put("C", color(0, 0, 1));
		d.put("IC", color(0, 1, 0));
		// A Circle with blue border C and green interior IC.
		Annotation a = Annotation.create(d, true, null, null, 0);
		doc.getPage(0).addAnnotation(a);
		// Adding sends exactly one event, whose data is the annotation added.
		assertEquals(1, events.size());
		assertSame(a, ((DocumentEvent) events.get(0)).getData());
		assertEquals(0x00FF00, rgb(doc, 100, 100));
		PdfDocument again = reopen(doc);
		assertEquals("Circle", subtypes(again));
		// After saving the circle has an appearance, drawn as an ellipse: the rectangle's corner
		// is not green, the centre is, and the bottom edge at 41 is blue.
		assertNotNull(((Annotation) again.getPage(0).getAnnotations2().get(0)).getAppearance());
		assertNotEquals(0x00FF00, rgb(again, 45, 155));
		assertEquals(0x00FF00, rgb(again, 100, 100));
		assertEquals(0x0000FF, rgb(again, 100, 41));
	}

	/** Both exchange formats carry the markup to a fresh copy with 0-based pages, popups and replies linked by NM and IRT (NM being optional); Links stay out of XFDF. */
	@Test
	public void exchangesFdfAndXfdf() throws Exception {
		// Pass 0 uses FDF and pass 1 XFDF, with the same checks.
		for (int xml = 0; xml < 2; xml++) {
			PdfDocument doc = annotated();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (xml == 1)
				doc.writeXfdf(out, "a.pdf");
			else
				doc.writeFdf(out, "a.pdf");
			String text = new String(out.toByteArray(), "ISO-8859-1");
			// Passing the text as the message shows the written file when the check fails.
			assertTrue(text, text.startsWith(xml == 1 ? "<?xml" : "%FDF-1.2"));
			assertTrue(text, text.indexOf(xml == 1 ? "inreplyto=\"t1\"" : "/IRT (t1)") > 0);
			PdfDocument fresh = blank();
			final Hashtable[] imported = new Hashtable[1];
			fresh.addListener(new DocumentListener() {
				public void onEvent(DocumentEvent e) {
					imported[0] = (Hashtable) e.getData();
				}
			});
			if (xml == 1)
				fresh.importXfdf(new ByteArrayInputStream(out.toByteArray()));
			else
				fresh.importFdf(new ByteArrayInputStream(text.replace("/NM (sq1)", "         ").getBytes("ISO-8859-1")));
			int n = xml == 1 ? 4 : 5;
			// The import event carries a Hashtable from page number to the annotations imported
			// there: 4 from XFDF and 5 from FDF.
			assertEquals(n, ((Vector) imported[0].get(new Integer(0))).size());
			assertReplyLinked(fresh);
			// x 20 is the left edge of the square, still red after import.
			assertEquals(0xFF0000, rgb(fresh, 20, 50));
			assertEquals(0x0000FF, rgb(fresh, 140, 25));
			PdfDocument again = reopen(fresh);
			// After the round trip each popup comes before the note it belongs to.
			assertEquals(xml == 1 ? "Square Popup Text Text Highlight" : "Square Popup Text Text Highlight Link", subtypes(again));
			assertReplyLinked(again);
			// Contents prints with its parentheses.
			assertEquals("(Hello)", find(again, "t1").getDictionary().get("Contents").toString());
		}
	}

	@Test
	public void skipsAnnotationsOfMissingPages() throws Exception {
		PdfDocument doc = blank();
		// The square names page 1, which a one-page document lacks, so it is skipped. The
		// strikeout on page 0 is kept.
		doc.importXfdf(new ByteArrayInputStream(("<xfdf><annots><square page=\"1\" rect=\"0,0,9,9\" color=\"#FF0000\"/>"
				+ "<strikeout page=\"0\" rect=\"10,10,90,30\" color=\"#00FF00\" coords=\"10,30,90,30,10,10,90,10\"/>"
				+ "</annots></xfdf>").getBytes("UTF-8")));
		assertEquals("StrikeOut", subtypes(doc));
		assertEquals(0x00FF00, rgb(doc, 50, 20));
	}

	/** Flattening puts the look into the page content and leaves no markup annotations. */
	@Test
	public void flattensAnnotations() throws Exception {
		PdfDocument doc = annotated();
		PdfPage page = doc.getPage(0);
		// Redrawing the square moves it into the page content and off the annotation list.
		page.redrawAnnotation((Annotation) page.getAnnotations2().get(0));
		assertEquals("Text Popup Text Highlight Link", subtypes(doc));
		// With annotations hidden, the reopened copy keeps only the Link while the square,
		// highlight and note still show in the content.
		doc.setAnnotationsHidden(true);
		PdfDocument again = reopen(doc);
		assertEquals("Link", subtypes(again));
		assertEquals(0xFF0000, rgb(again, 25, 75));
		assertEquals(0x0000FF, rgb(again, 140, 25));
		assertEquals(0xFFFF00, rgb(again, 102, 152));
	}

	/** Redrawing a popup leaves it in place, and later changes to the page still send their events. */
	@Test
	public void redrawnPopupStaysAndEventsGoOn() throws Exception {
		PdfDocument doc = annotated();
		PdfPage page = doc.getPage(0);
		final Vector events = new Vector();
		doc.addListener(new DocumentListener() {
			public void onEvent(DocumentEvent e) {
				events.add(e);
			}
		});
		// Index 2 is the popup and index 5 the Link. Across both calls exactly one event arrives.
		page.redrawAnnotation((Annotation) page.getAnnotations2().get(2));
		page.removeAnnotation((Annotation) page.getAnnotations2().get(5));
		assertEquals("Square Text Popup Text Highlight", subtypes(doc));
		assertEquals(1, events.size());
	}

	@Test
	public void removesAnnotations() throws Exception {
		PdfDocument doc = annotated();
		PdfPage page = doc.getPage(0);
		// Removing note t1 also takes its popup, while the reply stays.
		page.removeAnnotation((Annotation) page.getAnnotations2().get(1));
		assertEquals("Square Text Highlight Link", subtypes(doc));
		// clearPageMarks leaves only the Link in the saved copy.
		doc.clearPageMarks();
		assertEquals("Link", subtypes(reopen(doc)));
	}

	@Test
	public void restoresRemovedAnnotations() throws Exception {
		PdfDocument doc = annotated();
		PdfPage page = doc.getPage(0);
		Annotation square = (Annotation) page.getAnnotations2().get(0);
		Annotation note = (Annotation) page.getAnnotations2().get(1);
		doc.clearPageMarks();
		Hashtable changes = new Hashtable();
		Vector v = new Vector();
		v.add(square);
		v.add(note);
		changes.put(new Integer(0), v);
		// Restoring the square and the note brings the note's popup back with it. Removing and
		// re-adding the square moves it to the end.
		doc.restoreAnnotations(changes);
		page.removeAnnotation(square);
		page.addAnnotation(square);
		PdfDocument again = reopen(doc);
		assertEquals("Link Popup Text Square", subtypes(again));
		assertEquals(0xFF0000, rgb(again, 50, 50));
	}

	@Test
	public void refusesWithoutAnnotationPermission() throws Exception {
		PdfDocument doc = annotated();
		// Saved with AES 128 and the permissions given here, opened below with the user password.
		doc.setSecurity("user", "owner", new Permissions(0xFFFFF0C4), "AES", 128);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		PdfDocument user = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), new EncryptionParams("user"));
		PdfPage page = user.getPage(0);
		try {
			// Adding an annotation reference as the user must throw PermissionException.
			page.addAnnotationRef((Annotation) page.getAnnotations2().get(0));
			fail();
		} catch (PermissionException e) {
		}
	}

	/**
	 * Builds a four-number PdfReal array for a Rect entry.
	 */
	static PdfArray rect(double a, double b, double c, double d) {
		PdfArray r = new PdfArray();
		r.add(new PdfReal(a));
		r.add(new PdfReal(b));
		r.add(new PdfReal(c));
		r.add(new PdfReal(d));
		return r;
	}

	/**
	 * Builds an RGB colour array of three PdfReal values.
	 */
	static PdfArray color(double r, double g, double b) {
		PdfArray c = new PdfArray();
		c.add(new PdfReal(r));
		c.add(new PdfReal(g));
		c.add(new PdfReal(b));
		return c;
	}
}
