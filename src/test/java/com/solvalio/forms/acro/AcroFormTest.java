/*
 * Checks AcroForm over one generated page that holds a text field, a check box, a two-button radio
 * group, a combo and a list, optionally with an XFA data stream. Each test opens the bytes as a
 * PdfDocument, changes field values through XFDF, FDF, XDP, direct calls or page appends, then
 * checks the values through values() and checks what is drawn through dark() on 72 dpi renders.
 * Most checks run again after saving and reopening, so they cover both the in-memory form and what
 * was written to disk. The helpers share no state, and every call of form() builds new bytes.
 */
package com.solvalio.forms.acro;

import static org.junit.Assert.*;

import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PdfException;
import com.solvalio.render.OnePage;
import com.solvalio.secure.PdfSecure;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AcroFormTest {
	/** A page with a text field, a check box, a radio pair, a combo and a list; Root is object 5. */
	static byte[] form() throws Exception {
		return form(false);
	}

	static final String XDP = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><xfa:datasets xmlns:xfa=\"http://www.xfa.org/"
			+ "schema/xfa-data/1.0/\"><xfa:data><form1><name>Old</name></form1></xfa:data></xfa:datasets></xdp:xdp>";

	/**
	 * The objects passed here are numbered from 5: catalog 5, AcroForm 6, fields and widgets 7 to
	 * 13, font 14, the on and off appearances 15 and 16, and the XDP stream 17.
	 */
	static byte[] form(boolean xfa) throws Exception {
		// The template starts each widget in its Off state, maps the formatted state name to
		// object 15 and Off to object 16, and also closes the widget dictionary, so "Yes", "S" and
		// "L" become the on-states.
		String on = "/AS/Off/AP<</N<</%s 15 0 R/Off 16 0 R>>>>>>";
		String s = new String(OnePage.bytes(300, 200, 0, "", "<<>>/Annots[7 0 R 8 0 R 10 0 R 11 0 R 12 0 R 13 0 R]",
				"<</Type/Catalog/Pages 2 0 R/AcroForm 6 0 R>>",
				"<</Fields[7 0 R 8 0 R 9 0 R 12 0 R 13 0 R]" + (xfa ? "/XFA 17 0 R" : "") + "/DA(/Helv 0 Tf 0 g)/DR<</Font<</Helv 14 0 R>>>>>>",
				"<</FT/Tx/T(name)/Subtype/Widget/Rect[10 150 150 170]/F 4/DA(/Helv 12 Tf 0 g)>>",
				"<</FT/Btn/T(agree)/Subtype/Widget/Rect[10 120 25 135]/F 4" + String.format(on, "Yes"),
				"<</FT/Btn/Ff 49152/T(size)/Kids[10 0 R 11 0 R]>>",
				"<</Parent 9 0 R/Subtype/Widget/Rect[40 120 55 135]/F 4" + String.format(on, "S"),
				"<</Parent 9 0 R/Subtype/Widget/Rect[70 120 85 135]/F 4" + String.format(on, "L"),
				"<</FT/Ch/Ff 131072/T(color)/Opt[(Red)(Blue)]/Subtype/Widget/Rect[10 80 150 100]/F 4>>",
				"<</FT/Ch/T(fruit)/Opt[[(a)(Apple)][(b)(Banana)]]/Subtype/Widget/Rect[10 20 150 70]/F 4>>",
				"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
				"<</BBox[0 0 15 15]/Length 18>>stream\n0 g 2 2 11 11 re f\nendstream",
				"<</BBox[0 0 15 15]/Length 0>>stream\n\nendstream",
				"<</Length " + XDP.length() + ">>stream\n" + XDP + "\nendstream"), "ISO-8859-1");
		// The generated trailer's "/Root 1 0 R" is rewritten to point at the catalog given here,
		// object 5.
		return s.replace("/Root 1 0 R", "/Root 5 0 R").getBytes("ISO-8859-1");
	}

	/**
	 * The size value L is the second radio's on-state, Blue is a combo option, and b is the export
	 * value of the list pair (b)(Banana).
	 */
	static final String XFDF = "<?xml version=\"1.0\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields>"
			+ "<field name=\"name\"><value>Ann Lee</value></field><field name=\"agree\"><value>Yes</value></field>"
			+ "<field name=\"size\"><value>L</value></field><field name=\"color\"><value>Blue</value></field>"
			+ "<field name=\"fruit\"><value>b</value></field></fields></xfdf>";

	static PdfDocument open(byte[] b) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(b), null);
	}

	static AcroForm form(PdfDocument doc) {
		return (AcroForm) doc.getAcroForm();
	}

	static byte[] save(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		return out.toByteArray();
	}

	/**
	 * Leaves appear in getLeafFields order, and a field with no value shows as "null" because
	 * appending a null String writes that word.
	 */
	static String values(AcroForm f) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < f.getLeafFields().size(); i++) {
			FormField l = (FormField) f.getLeafFields().get(i);
			sb.append(l.getName()).append('=').append(l.getValueString()).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * True if any pixel in the half-open box has alpha above 128 and blue below 60; only blue is
	 * tested, so black and red pixels both count.
	 */
	static boolean dark(BufferedImage im, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((im.getRGB(x, y) >>> 24) > 128 && (im.getRGB(x, y) & 0xff) < 60)
					return true;
		return false;
	}

	static final String FILLED = "name=Ann Lee agree=Yes size=L color=Blue fruit=b";

	@Test
	public void fieldsOfTheForm() throws Exception {
		AcroForm f = form(open(form()));
		// Five top-level fields against seven widgets, because the radio parent holds two kid
		// widgets.
		assertEquals(5, f.getFields().size());
		assertEquals("name=null agree=null size=null color=null fruit=null", values(f));
		assertTrue(f.getField("name") instanceof TextField);
		assertEquals(2, f.getField("size").getWidgets().size());
		// With no signature field the result is null, not an empty list.
		assertNull(f.getSignatureFields());
		assertFalse(f.hasSignatures());
		assertEquals("/Helv 0 Tf 0 g", f.getDefaultAppearance());
		assertTrue(f.hasField(f.getField("agree")));
		f.removeField(f.getField("agree"));
		assertNull(f.getField("agree"));
		assertEquals(4, f.getFields().size());
	}

	/** Values read from XFDF show in the page image, keep their types, save, reopen and export again. */
	@Test
	public void xfdfFillsShowsAndSaves() throws Exception {
		PdfDocument doc = open(form());
		AcroForm f = form(doc);
		f.readXml(new ByteArrayInputStream(XFDF.getBytes("UTF-8")));
		assertEquals(FILLED, values(f));
		// The check box value is stored as a name, so its string form is "/Yes".
		assertEquals("/Yes", f.getField("agree").getDict().get("V").toString());
		// At 72 dpi one pixel is one point and image row is 200 minus page y: the text field's
		// Rect 150 to 170 becomes rows 30 to 50, and the buttons' 120 to 135 becomes rows 65 to
		// 80.
		BufferedImage im = doc.getPage(0).renderImage(72);
		assertTrue(dark(im, 12, 32, 60, 48)); // "Ann Lee"
		assertTrue(dark(im, 12, 67, 23, 78)); // check box on
		assertFalse(dark(im, 42, 67, 53, 78)); // radio S off
		assertTrue(dark(im, 72, 67, 83, 78)); // radio L on
		assertTrue(dark(im, 12, 102, 60, 118)); // "Blue"
		// The saved copy has to give the same values and still draw the text.
		PdfDocument again = open(save(doc));
		assertEquals(FILLED, values(form(again)));
		assertTrue(dark(again.getPage(0).renderImage(72), 12, 32, 60, 48));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		form(again).writeXfdf(out, null, false);
		assertTrue(out.toString("UTF-8").contains("<field name=\"size\"><value>L</value></field>"));
		// reset acts on f, the first document, whose check box then draws nothing dark.
		f.reset();
		assertEquals("name=null agree=null size=null color=null fruit=null", values(f));
		assertFalse(dark(doc.getPage(0).renderImage(72), 12, 67, 23, 78));
	}

	/** FDF carries the values into another copy of the form; appending a form keeps names unique; XML data holds the fields, or the XFA data root. */
	@Test
	public void fdfAndXmlData() throws Exception {
		AcroForm filled = form(open(form()));
		filled.readXml(new ByteArrayInputStream(XFDF.getBytes("UTF-8")));
		ByteArrayOutputStream fdf = new ByteArrayOutputStream();
		// FDF written from one filled copy is read into a fresh copy of the same form.
		filled.writeFdf(fdf, "form.pdf", false);
		PdfDocument doc = open(form());
		form(doc).readFdf(new ByteArrayInputStream(fdf.toByteArray()));
		assertEquals(FILLED, values(form(doc)));
		assertTrue(dark(doc.getPage(0).renderImage(72), 12, 67, 23, 78));
		PdfDocument other = open(form());
		// Names that collide in the appended form come back with the prefix n1 after a save and
		// reopen.
		other.append2(open(form()));
		assertTrue(values(form(open(save(other)))).endsWith("fruit=null n1name=null n1agree=null n1size=null n1color=null n1fruit=null"));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The XML written here ends with a Root element that holds each leaf's value in field
		// order.
		form(doc).writeData(xml, false, true);
		assertTrue(xml.toString("UTF-8").endsWith(
				"<Root><name>Ann Lee</name><agree>Yes</agree><size>L</size><color>Blue</color><fruit>b</fruit></Root>"));
		xml.reset();
		// Cutting the field references out of Fields leaves an empty array before /XFA, so the
		// data comes from the XFA datasets, whose form1 element holds Old.
		form(open(new String(form(true), "ISO-8859-1").replace("7 0 R 8 0 R 9 0 R 12 0 R 13 0 R]/XFA", "]/XFA").getBytes("ISO-8859-1"))).writeData(xml, false, true);
		assertTrue(xml.toString("UTF-8").endsWith("<form1><name>Old</name></form1>"));
	}

	@Test
	public void xdpWhereTheFormHasXfa() throws Exception {
		PdfDocument doc = open(form(true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		form(doc).writeXdp(out, "form.pdf", false);
		String xdp = out.toString("UTF-8");
		assertTrue(xdp, xdp.contains("<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><xfa:datasets"));
		assertTrue(xdp.contains("<name>Old</name>") && xdp.contains("<pdf href=\"form.pdf\""));
		// Reading the edited XDP back changes the text field, and its new appearance still draws
		// after a save.
		form(doc).readXdp(new ByteArrayInputStream(xdp.replace("Old", "Zoe Park").getBytes("UTF-8")));
		assertEquals("Zoe Park", ((TextField) form(doc).getField("name")).getValueText());
		assertTrue(dark(open(save(doc)).getPage(0).renderImage(72), 12, 32, 60, 48));
		// A form with no XFA makes writeXdp throw PdfException.
		try {
			form(open(form())).writeXdp(out, null, false);
			fail();
		} catch (PdfException e) {
		}
	}

	/** Appended fields are the widgets of the appended page: loading it adds no field, and values keep. */
	@Test
	public void appendedFieldsAreTheirWidgets() throws Exception {
		PdfDocument doc = open(form());
		doc.append2(open(form()));
		form(doc).getField("n1name").setValue("Zed");
		PdfDocument again = open(save(doc));
		// Loading the appended page's annotations still leaves 10 fields, so its widgets are not
		// added again.
		again.getPage(1).getAnnotations2();
		assertEquals(10, form(again).getFields().size());
		assertEquals("Zed", ((TextField) form(again).getField("n1name")).getValueText());
	}

	/** resetXfa empties the data in the datasets packet of an XFA array, and a save keeps that. */
	@Test
	public void resetXfaEmptiesTheData() throws Exception {
		// The XFA entry becomes an array that pairs the packet name datasets with stream 17.
		PdfDocument doc = open(new String(form(true), "ISO-8859-1").replace("/XFA 17 0 R", "/XFA[(datasets)17 0 R]").getBytes("ISO-8859-1"));
		form(doc).resetXfa();
		assertEquals("", form(open(save(doc))).getXfa().getValue("form1[0].name[0]"));
	}

	/** XFA data read from XDP is what the saved file's XFA holds. */
	@Test
	public void xdpDataIsSaved() throws Exception {
		PdfDocument doc = open(form(true));
		form(doc).readXdp(new ByteArrayInputStream(XDP.replace("Old", "New").getBytes("UTF-8")));
		assertEquals("New", form(open(save(doc))).getXfa().getValue("name"));
	}

	/** New text fields get unique names; the sixth and later imported values fall under the demo rule. */
	@Test
	public void addedFieldsAndDemoValues() throws Exception {
		// A blank one-page document with no form to start with.
		PdfDocument doc = OnePage.open(300, 200, 0, "", "<<>>");
		PdfPage page = doc.getPage(0);
		StringBuffer x = new StringBuffer("<xfdf><fields>");
		for (int i = 0; i < 7; i++) {
			// Every call asks for the name t; the expected string below shows that the later ones
			// get the suffixes _1 to _6.
			FormField f = page.addFormField("t", new Rectangle2D.Double(10, 10 + 25 * i, 200, 20));
			// Only the seventh value, i equal to 6, is short; the expected string shows t_5
			// replaced by Demo Version while t_6 keeps Short.
			x.append("<field name=\"").append(f.getName()).append("\"><value>" + (i == 6 ? "Short" : "A long value " + i) + "</value></field>");
		}
		assertEquals(7, new PdfSecure(new ByteArrayInputStream(save(doc)), null).getPages().size());
		form(doc).readXml(new ByteArrayInputStream(x.append("</fields></xfdf>").toString().getBytes("UTF-8")));
		assertEquals("t=A long value 0 t_1=A long value 1 t_2=A long value 2 t_3=A long value 3 t_4=A long value 4 "
				+ "t_5=Demo Version t_6=Short", values(form(doc)));
		byte[] saved = save(doc);
		assertTrue(dark(open(saved).getPage(0).renderImage(72), 12, 12, 80, 28));
		// For a blank one-page file without fields, PdfSecure's getPages gives null.
		assertNull(new PdfSecure(new ByteArrayInputStream(OnePage.bytes(100, 100, 0, "", "<<>>")), null).getPages());
	}
}
