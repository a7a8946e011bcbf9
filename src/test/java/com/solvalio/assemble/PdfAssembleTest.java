/*
 * Tests page assembly through PdfAssemble. Source documents are built with page widths that encode
 * where each page came from, and after each change the result is saved, reopened and its widths
 * compared. Further tests check catalog entries written by the setters, the ten-page limit of the
 * demo run and opening an RC4-encrypted file with its user password.
 */
package com.solvalio.assemble;

import static org.junit.Assert.*;

import com.solvalio.document.PdfDocument;
import com.solvalio.document.io.PdfWriter;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class PdfAssembleTest {
	/** A document whose page i is 100 * base + i points wide. */
	static byte[] pdf(int pages, int base) throws Exception {
		// pdf(3, 1) gives pages 100, 101 and 102 points wide, all 300 high.
		PdfDocument doc = new PdfDocument();
		for (int i = 0; i < pages; i++)
			doc.addPage(100 * base + i, 300);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		return out.toByteArray();
	}

	static String widths(PdfAssemble doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		// Widths are read from a reopened copy, so the saved file is checked and not only the
		// state in memory.
		PdfDocument reopened = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < reopened.getPageCount(); i++)
			sb.append(i == 0 ? "" : " ").append((int)reopened.getPage(i).getWidth());
		return sb.toString();
	}

	static PdfDictionary catalog(PdfAssemble doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		// The catalog is the Root entry of the saved file's trailer.
		return (PdfDictionary)new PdfWriter(new ByteArrayInputStream(out.toByteArray()), null).getTrailer().get("Root");
	}

	@Test
	public void assemblesPagesFromFileStreamAndUrl() throws Exception {
		File file = File.createTempFile("assemble", ".pdf");
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(pdf(3, 1));
		fos.close();
		// The same content is opened from a file path, a stream and later a URL.
		PdfAssemble doc = new PdfAssemble(file.getPath(), null);
		PdfAssemble other = new PdfAssemble(new ByteArrayInputStream(pdf(2, 2)), null);
		doc.append(other);
		assertEquals("100 101 102 200 201", widths(doc));
		// As the expected widths show, these calls add other's page 201 at the end and its page
		// 200 at the front.
		doc.insertPage(other, 1);
		doc.insertPages(other, 0, 0);
		assertEquals("200 100 101 102 200 201 201", widths(doc));
		// removePages(1, 2) drops indexes 1 through 2 (100 and 101), then removePage(0) drops the
		// leading 200.
		doc.removePages(1, 2);
		doc.removePage(0);
		assertEquals(4, doc.getPageCount());
		assertEquals("102 200 201 201", widths(doc));

		PdfAssemble fromUrl = new PdfAssemble(file.toURI().toURL(), null);
		ByteArrayOutputStream extracted = new ByteArrayOutputStream();
		// Pages 1 through 2 of the file go both to the returned object and, as a saved document,
		// to the stream.
		PdfAssemble part = fromUrl.extractPages(1, 2, extracted);
		assertEquals(2, part.getPageCount());
		assertEquals("101 102", widths(new PdfAssemble(new ByteArrayInputStream(extracted.toByteArray()), null)));
		assertTrue(PdfAssemble.getVersion().endsWith("Demo Version"));
	}

	@Test
	public void writesViewerSettingsAndOutlines() throws Exception {
		PdfAssemble doc = new PdfAssemble(new ByteArrayInputStream(pdf(3, 1)), null);
		// A fresh document reports no page layout until getViewerPreferences has been called.
		assertNull(doc.getPageLayout());
		assertNotNull(doc.getViewerPreferences());
		assertNotNull(doc.getPageLayout());
		// The asserts below show these setters write PageMode, PageLayout and an OpenAction to
		// page index 2 with Fit.
		doc.setUserPassword(PdfAssemble.USE_OUTLINES);
		doc.setOwnerPassword(PdfAssemble.TWO_COLUMN_LEFT);
		doc.setPermissions(2);
		doc.addAttachment("Fit");
		PdfDictionary catalog = catalog(doc);
		assertTrue(catalog.get("PageMode").isName("UseOutlines"));
		assertTrue(catalog.get("PageLayout").isName("TwoColumnLeft"));
		PdfArray openAction = (PdfArray)((PdfDictionary)catalog.get("OpenAction")).get("D");
		PdfArray kids = (PdfArray)((PdfDictionary)catalog.get("Pages")).get("Kids");
		// assertSame shows the destination refers to the page dictionary itself, not to a copy.
		assertSame(kids.get(2), openAction.get(0));
		assertTrue(openAction.get(1).isName("Fit"));
		assertNotNull(catalog.get("Outlines"));
	}

	@Test
	public void demoModeLimitsPagesToTen() throws Exception {
		// In the demo run a 12-page source opens with 10 pages, and appending or inserting never
		// goes past 10.
		PdfAssemble twelve = new PdfAssemble(new ByteArrayInputStream(pdf(12, 1)), null);
		assertEquals(10, twelve.getPageCount());
		PdfAssemble doc = new PdfAssemble(new ByteArrayInputStream(pdf(6, 2)), null);
		doc.append(twelve);
		assertEquals(10, doc.getPageCount());
		doc.insertPage(twelve, 0);
		assertEquals(10, doc.getPageCount());
	}

	@Test
	public void checksPasswordsOfEncryptedDocuments() throws Exception {
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(pdf(1, 1)), null);
		// An RC4 128-bit copy with separate user and owner passwords.
		doc.setSecurity("user", "owner", new Permissions(), "RC4", 128);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		PdfAssemble secured = new PdfAssemble(new ByteArrayInputStream(out.toByteArray()), new EncryptionParams("user"));
		// hasAttachment accepts the owner password and rejects a wrong one, yet opening with the
		// user password gives no owner rights.
		assertTrue(secured.hasAttachment("owner"));
		assertFalse(secured.hasAttachment("wrong"));
		assertFalse(secured.getSecurity().hasOwnerRights());
	}
}
