/*
 * Checks document-level editing: inserting, moving and removing pages with the events they fire,
 * copying pages and outlines between documents, document info, embedded files, XMP metadata and
 * encryption permissions. Helpers save a document to bytes and reopen it, list page widths as a
 * string, build a small outlined PDF by hand, and walk a saved outline. Every page gets a distinct
 * width, so comparing widths makes the page order visible after each edit.
 */
package com.solvalio.document;

import static org.junit.Assert.*;

import com.solvalio.document.io.PdfWriter;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentListener;
import com.solvalio.pdf.EmbeddedFile;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.writer.DocumentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class PdfDocumentTest {
	static byte[] save(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		return out.toByteArray();
	}

	static PdfDocument reopen(PdfDocument doc) throws Exception {
		return new PdfDocument(new ByteArrayInputStream(save(doc)), null);
	}

	/**
	 * Widths are cast to int and joined by single spaces, e.g. "101 102".
	 */
	static String widths(PdfDocument doc) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < doc.getPageCount(); i++)
			sb.append(i == 0 ? "" : " ").append((int)doc.getPage(i).getWidth());
		return sb.toString();
	}

	/** Three pages 101..103 wide in a nested page tree, an outline item to each page. */
	static byte[] outlined() {
		// Objects are numbered 1 to 10 in array order. Page 3 inherits 101 from the root node,
		// page 5 inherits 102 from the nested node 4, and page 6 has its own 103; the outline
		// items point to pages 3, 5 and 6.
		String[] objects = { "<</Type/Catalog/Pages 2 0 R/Outlines 7 0 R>>",
				"<</Type/Pages/Kids[3 0 R 4 0 R]/Count 3/MediaBox[0 0 101 300]>>",
				"<</Type/Page/Parent 2 0 R>>",
				"<</Type/Pages/Parent 2 0 R/Kids[5 0 R 6 0 R]/Count 2/MediaBox[0 0 102 300]>>",
				"<</Type/Page/Parent 4 0 R>>",
				"<</Type/Page/Parent 4 0 R/MediaBox[0 0 103 300]>>",
				"<</Type/Outlines/First 8 0 R/Last 10 0 R/Count 3>>",
				"<</Title(one)/Parent 7 0 R/Next 9 0 R/Dest[3 0 R/Fit]>>",
				"<</Title(two)/Parent 7 0 R/Prev 8 0 R/Next 10 0 R/Dest[5 0 R/Fit]>>",
				"<</Title(three)/Parent 7 0 R/Prev 9 0 R/Dest[6 0 R/Fit]>>" };
		StringBuffer sb = new StringBuffer("%PDF-1.4\n");
		// "0 11" covers the free entry 0 plus the ten objects, matching /Size 11 in the trailer.
		StringBuffer xref = new StringBuffer("xref\n0 11\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// Each xref entry is exactly 20 bytes and records the object's offset, taken as the
			// buffer length just before the object is appended; this equals the byte offset
			// because the text is ASCII.
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// startxref must point at the xref keyword, which is the length just before the table is
		// appended.
		int start = sb.length();
		return sb.append(xref).append("trailer\n<</Size 11/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n")
				.toString().getBytes();
	}

	/** The outline titles of a saved document with the width of the page each one goes to. */
	static String outline(PdfDocument doc) throws Exception {
		// The saved bytes are parsed with PdfWriter so the raw outline dictionaries can be read
		// directly.
		PdfWriter saved = new PdfWriter(new ByteArrayInputStream(save(doc)), null);
		PdfDictionary root = (PdfDictionary)((PdfDictionary)saved.getTrailer().get("Root")).get("Outlines");
		StringBuffer sb = new StringBuffer();
		for (PdfDictionary item = (PdfDictionary)root.get("First"); item != null; item = (PdfDictionary)item.get("Next")) {
			PdfArray dest = (PdfArray)item.get("Dest");
			// Writes ":-" when an item has no destination or its page is gone, so an item whose
			// page was removed shows as "one:-".
			sb.append(sb.length() == 0 ? "" : " ").append(((com.solvalio.pdf.objects.PdfString)item.get("Title")).getValue())
					.append(dest == null || dest.get(0) == null ? ":-" : ":" + pageWidth(dest.get(0)));
		}
		return sb.toString();
	}

	/**
	 * Walks up Parent links to the first node with a MediaBox, since page attributes inherit down
	 * the tree. Index 2 is the right edge, which equals the width here because every box starts at
	 * 0.
	 */
	static int pageWidth(Object page) throws PdfException {
		PdfDictionary node = (PdfDictionary)page;
		while (node.get("MediaBox") == null)
			node = (PdfDictionary)node.get("Parent");
		return ((PdfArray)node.get("MediaBox")).get(2).intValue();
	}

	@Test
	public void editsPagesAndFiresEvents() throws Exception {
		PdfDocument doc = new PdfDocument();
		final StringBuffer events = new StringBuffer();
		doc.addListener(new DocumentListener() {
			public void onEvent(DocumentEvent event) {
				events.append(event.getType()).append(':').append(event.getPageIndex()).append(' ');
			}
		});
		doc.addPage(100, 300);
		doc.addPage(101, 300);
		doc.insertPage(102, 300, 0);
		doc.movePage(0, 2);
		doc.removePage(0);
		// Each addPage fires type 3, at 0 and then at 1; insertPage at 0 fires 3:0; movePage(0, 2)
		// fires 4 at the old index and 3 at the new one; removePage(0) fires 4:0. The widths go
		// [100 101], [102 100 101], [100 101 102], [101 102].
		assertEquals("3:0 3:1 3:0 4:0 3:2 4:0 ", events.toString());
		PdfDocument reopened = reopen(doc);
		assertEquals("101 102", widths(reopened));
		// demo mode: new pages carry the watermark, the producer names the demo version
		String content = new String(((PdfStream)((PdfArray)reopened.getPage(0).getPageDictionary().get("Contents")).get(0)).getData());
		assertTrue(content.contains("For Evaluation Only"));
		assertTrue(reopened.getInfo().getProducer().contains("Demo Version"));
		assertTrue(reopened.getFirstId().length() > 0);
		assertFalse(reopened.isPortfolio());
		assertFalse(reopened.isEncrypted());
		assertEquals(0, reopened.getEncryptionLevel());
	}

	@Test
	public void copiesPagesAndOutlinesAcrossDocuments() throws Exception {
		PdfDocument source = new PdfDocument(new ByteArrayInputStream(outlined()), null);
		assertEquals("101 102 103", widths(source));
		PdfDocument target = new PdfDocument();
		target.addPage(200, 300);
		target.importPage(source.getPage(2));
		target.insertPage(source.getPage(1), 0);
		// The target's [200] becomes [200 103] after importPage, then [102 200 103] after
		// inserting at 0.
		assertEquals("102 200 103", widths(reopen(target)));
		// append2 adds the three source pages at the end and brings the outline along, with its
		// items pointing at the copies.
		target.append2(source);
		assertEquals("102 200 103 101 102 103", widths(reopen(target)));
		assertEquals("one:101 two:102 three:103", outline(target));
		// the source stays as it was
		assertEquals("101 102 103", widths(reopen(source)));

		// outline items follow moved pages and lose the destination of a removed one
		source.movePage(2, 0);
		source.removePage(1);
		// movePage(2, 0) gives [103 101 102] and removePage(1) drops 101, so item "one" loses its
		// destination.
		assertEquals("103 102", widths(reopen(source)));
		assertEquals("one:- two:102 three:103", outline(source));
	}

	@Test
	public void keepsInfoEmbeddedFilesAndOptionalContent() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addPage(612, 792);
		PdfDocument other = new PdfDocument();
		((DocumentInfo)other.getInfo()).setTitle("A title");
		((DocumentInfo)other.getInfo()).setAuthor("An author");
		// setInfo takes the title and author set on the other document's info.
		doc.setInfo(other.getInfo());
		File file = File.createTempFile("attached", ".txt");
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write("attached data".getBytes());
		fos.close();
		assertTrue(doc.addEmbeddedFile(file));
		// Adding the same file again returns false and adds nothing, as the single embedded file
		// after reopening confirms.
		assertFalse(doc.addEmbeddedFile(file));
		doc.addOptionalContentGroup("Layer 1", 1);
		doc.addOptionalContentGroup("Layer 2", 0);
		doc.setPageMode("UseAttachments");

		PdfDocument reopened = reopen(doc);
		assertEquals("A title", reopened.getInfo().getTitle());
		assertEquals("An author", reopened.getInfo().getAuthor());
		// A creation date is present even though the test never sets one.
		assertNotNull(reopened.getInfo().getCreationDate());
		Vector files = reopened.getEmbeddedFiles();
		assertEquals(1, files.size());
		assertEquals(file.getName(), ((EmbeddedFile)files.get(0)).getName());
		assertEquals(2, reopened.getObjectCount());
		assertNotNull(reopened.getResource(1));
		// Removal reports true and takes effect in the next saved file.
		assertTrue(reopened.removeEmbeddedFile((EmbeddedFile)files.get(0)));
		assertEquals(0, reopen(reopened).getEmbeddedFiles().size());
	}

	@Test
	public void keepsXmpMetadataWellFormed() throws Exception {
		DocumentInfo info = (DocumentInfo)new PdfDocument().getInfo();
		info.setMetadataText("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\"><xmp:CreateDate>2001-01-01T00:00:00Z</xmp:CreateDate></rdf:Description>"
				+ "<rdf:Description xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:subject/></rdf:Description></rdf:RDF></x:xmpmeta>", "UTF-8");
		TimeZone zone = TimeZone.getDefault();
		// The default zone is UTC only around setCreationDate and is restored in finally so other
		// tests keep theirs; the formatted date then carries the +00:00 offset checked below.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			info.setCreationDate(new Date(0));
		} finally {
			TimeZone.setDefault(zone);
		}
		// Keywords split on spaces into separate rdf:li items, with &, < and > escaped as
		// entities.
		info.setKeywords("R&D <draft>");
		assertTrue(info.getMetadataText("UTF-8").contains("+00:00</xmp:CreateDate>"));
		assertTrue(info.getMetadataText("UTF-8").contains("<rdf:li>R&amp;D</rdf:li><rdf:li>&lt;draft&gt;</rdf:li>"));
		// Parsing throws if the generated packet is not well-formed XML.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(info.getMetadata()));
	}

	@Test
	public void refusesAssemblyWithoutPermission() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addPage(100, 300);
		doc.addPage(101, 300);
		// everything allowed but assembly (bit 11) and modification (bit 4)
		doc.setSecurity("user", "owner", new Permissions(0xFFFFF0C4 | 0x300 | 0x20), "AES", 128);
		byte[] secured = save(doc);
		// Opened with the user password: Standard security handler, 128-bit level, no owner
		// access.
		PdfDocument asUser = new PdfDocument(new ByteArrayInputStream(secured), new EncryptionParams("user"));
		assertTrue(asUser.isEncrypted());
		assertEquals(128, asUser.getEncryptionLevel());
		assertEquals("Standard", asUser.getSecurityFilterName());
		assertFalse(asUser.hasOwnerAccess());
		try {
			// Removing a page needs the assembly permission, which the user lacks, so it must
			// throw PdfException.
			asUser.removePage(0);
			fail("page removed without permission");
		} catch (PdfException expected) {
		}
		// Opened with the owner password, the same removal goes through.
		PdfDocument asOwner = new PdfDocument(new ByteArrayInputStream(secured), new EncryptionParams("owner"));
		asOwner.removePage(0);
		assertEquals(1, asOwner.getPageCount());
	}
}
