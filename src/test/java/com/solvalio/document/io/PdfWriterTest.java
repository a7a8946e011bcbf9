/*
 * Checks that PdfWriter reads classic cross-reference tables, cross-reference streams and object
 * streams, and that it saves them whole, incrementally and encrypted. Each test builds a small PDF
 * in memory, opens it with open, and follows Root, then Pages, then Kids[0], then Contents through
 * content(), which must give "BT (Hi) ET". Many tests then save the writer, reopen the bytes and
 * check that the page and the content stream are the same again. The helpers share no state, so
 * each call starts from fresh bytes.
 */
package com.solvalio.document.io;

import static org.junit.Assert.*;

import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class PdfWriterTest {
	/**
	 * The four constants refer to each other by object number, so they must be objects 1 to 4 in
	 * this order: the catalog points at 2, the page tree at 3 and the page at 4.
	 */
	private static final String CATALOG = "<</Type/Catalog/Pages 2 0 R>>";
	private static final String PAGES = "<</Type/Pages/Kids[3 0 R]/Count 1>>";
	private static final String PAGE = "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R>>";
	/**
	 * Length 10 is the byte count of "BT (Hi) ET" between the line breaks after stream and before
	 * endstream.
	 */
	private static final String CONTENT = "<</Length 10>>stream\nBT (Hi) ET\nendstream";

	/** Objects 1..n at their offsets, then a classic table, or nothing when xref is false. */
	private static byte[] classic(String[] objects, boolean xref, String startxref) {
		// The header is 9 bytes long, so the first object starts at offset 9.
		StringBuffer sb = new StringBuffer("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			// Each offset is taken before the object is appended, so it is where "n 0 obj" starts;
			// all the text is ASCII, so the buffer length equals the byte offset after getBytes.
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// start is where the table begins, or where the trailer begins when no table is written;
		// it is the startxref value unless the caller overrides it.
		int start = sb.length();
		if (xref) {
			// One subsection from 0 with Size entries, where entry 0 is the free head of
			// generation 65535; every row is exactly 20 bytes: 10 digits, a space, 5 digits, a
			// space, the type, a space and a newline.
			sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
			for (int i = 0; i < offsets.length; i++)
				sb.append(String.format("%010d 00000 n \n", offsets[i]));
		}
		// A non-null startxref replaces the real offset, so a test can point it at a wrong place
		// and force the reader to scan.
		sb.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
				.append(startxref != null ? startxref : String.valueOf(start)).append("\n%%EOF\n");
		return sb.toString().getBytes();
	}

	/**
	 * A null password passes no EncryptionParams at all; any other password is wrapped for
	 * decryption.
	 */
	private static PdfWriter open(byte[] pdf, String password) throws Exception {
		return new PdfWriter(new ByteArrayInputStream(pdf), password == null ? null : new EncryptionParams(password));
	}

	private static byte[] save(PdfWriter writer, boolean incremental) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (incremental)
			writer.saveIncremental(out);
		else
			writer.save(out);
		return out.toByteArray();
	}

	/**
	 * The casts rely on get returning the referenced object rather than a reference; the Count
	 * check also makes every caller assert that the tree holds exactly one page.
	 */
	private static PdfDictionary firstPage(PdfWriter writer) throws PdfException {
		PdfDictionary catalog = (PdfDictionary)writer.getTrailer().get("Root");
		PdfDictionary pages = (PdfDictionary)catalog.get("Pages");
		assertEquals(1, pages.get("Count").intValue());
		return (PdfDictionary)((PdfArray)pages.get("Kids")).get(0);
	}

	private static String content(PdfWriter writer) throws PdfException {
		return new String(((PdfStream)firstPage(writer).get("Contents")).getData());
	}

	@Test
	public void readsClassicTableAndRebuildsBrokenOne() throws Exception {
		String[] objects = { CATALOG, PAGES, PAGE, CONTENT };
		// A well-formed table read directly.
		assertEquals("BT (Hi) ET", content(open(classic(objects, true, null), null)));
		// startxref points nowhere, and a file without any table: both are read through the scan
		assertEquals("BT (Hi) ET", content(open(classic(objects, true, "99999"), null)));
		// With no table, startxref 0 points at the header, yet the trailer is still there to name
		// Root.
		assertEquals("BT (Hi) ET", content(open(classic(objects, false, "0"), null)));
	}

	@Test
	public void readsXrefStreamWithObjectStream() throws Exception {
		// The object stream header pairs each object number with its offset after First: object 1
		// at 0 and object 2 at 29, the length of CATALOG; this makes the header "1 0 2 29 ", 9
		// characters, so First is 9.
		String objStm = "1 0 2 " + CATALOG.length() + " ";
		String body = objStm + CATALOG + PAGES;
		StringBuffer sb = new StringBuffer("%PDF-1.5\n");
		int[] offsets = new int[6];
		// Entries 0 and 1 are null because objects 1 and 2 live only inside the object stream,
		// object 5; the loop from index 2 writes just objects 3, 4 and 5 at top level.
		String[] objects = { null, null, PAGE, CONTENT,
				"<</Type/ObjStm/N 2/First " + objStm.length() + "/Length " + body.length() + ">>stream\n" + body + "\nendstream" };
		for (int i = 2; i < objects.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// offsets[5] is where object 6, the cross-reference stream, is about to start.
		offsets[5] = sb.length();
		// rows of W [1 2 1]: type, offset or object stream number, generation or index
		int[][] rows = { { 0, 0, 255 }, { 2, 5, 0 }, { 2, 5, 1 }, { 1, offsets[2], 0 }, { 1, offsets[3], 0 },
				{ 1, offsets[4], 0 }, { 1, offsets[5], 0 } };
		// Each row packs into 4 bytes. Row 0 is free with 255, and the two type 2 rows put objects
		// 1 and 2 at indexes 0 and 1 of object stream 5; every offset must fit in the 2 middle
		// bytes.
		byte[] data = new byte[rows.length * 4];
		for (int i = 0; i < rows.length; i++) {
			data[i * 4] = (byte)rows[i][0];
			// The offset is written high byte first: an offset of 300 gives 1 and then 44.
			data[i * 4 + 1] = (byte)(rows[i][1] >> 8);
			data[i * 4 + 2] = (byte)rows[i][1];
			data[i * 4 + 3] = (byte)rows[i][2];
		}
		// Size 7 with no Index means the rows cover objects 0 to 6 in order.
		sb.append("6 0 obj\n<</Type/XRef/Size 7/W[1 2 1]/Root 1 0 R/Length ").append(data.length).append(">>stream\n");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		pdf.write(sb.toString().getBytes());
		pdf.write(data);
		// startxref names the offset of the stream object, not of a table.
		pdf.write(("\nendstream\nendobj\nstartxref\n" + offsets[5] + "\n%%EOF\n").getBytes());

		PdfWriter writer = open(pdf.toByteArray(), null);
		assertEquals("BT (Hi) ET", content(writer));
		// a full save keeps the kind of cross-reference and reads back the same objects
		byte[] saved = save(writer, false);
		// The spaced "/Type /XRef" is how the writer formats its own output, so this finds the
		// stream that the save wrote and not the input's "/Type/XRef".
		assertTrue(new String(saved).contains("/Type /XRef"));
		PdfWriter reopened = open(saved, null);
		assertEquals("BT (Hi) ET", content(reopened));
		assertEquals(firstPage(writer).toString(), firstPage(reopened).toString());
		// the stream's own row keeps its whole offset where the other rows need fewer bytes
		writer.addObject(new PdfString(new String(new char[70000])));
		String text = new String(save(writer, false), "ISO-8859-1");
		// Skipping 10 characters passes "startxref" and its line break; the first
		// whitespace-separated token is the offset.
		int xref = Integer.parseInt(text.substring(text.lastIndexOf("startxref") + 10).split("\\s")[0]);
		reopened = open(text.getBytes("ISO-8859-1"), null);
		// The text from that offset to the first space is the number in "n 0 obj" of the
		// cross-reference stream, so the check shows that the stream's row points at the stream
		// itself.
		int number = Integer.parseInt(text.substring(xref, text.indexOf(' ', xref)));
		assertTrue(reopened.getObject(new PdfObjectRef(reopened, number, 0)) instanceof PdfStream);
	}

	@Test
	public void readsXrefStreamWithoutTypeField() throws Exception {
		// W [0 2 1]: with no type field every row is type 1, an offset and a generation
		String[] objects = { CATALOG, PAGES, PAGE, CONTENT, "" };
		StringBuffer sb = new StringBuffer("%PDF-1.5\n");
		byte[] data = new byte[objects.length * 3];
		int offset = 0;
		for (int i = 0; i < objects.length; i++) {
			offset = sb.length(); // the last one is the xref stream's own
			// Two offset bytes are written and the third byte, the generation, stays 0; with a
			// type width of 0 no type byte is stored.
			data[i * 3] = (byte)(offset >> 8);
			data[i * 3 + 1] = (byte)offset;
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]);
			if (i + 1 < objects.length)
				sb.append("\nendobj\n");
		}
		// Index [1 5] starts the rows at object 1, so there is no row for free object 0, and five
		// rows of 3 bytes give Length 15.
		sb.append("<</Type/XRef/Size 6/Index[1 5]/W[0 2 1]/Root 1 0 R/Length ").append(data.length).append(">>stream\n");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		pdf.write(sb.toString().getBytes());
		pdf.write(data);
		pdf.write(("\nendstream\nendobj\nstartxref\n" + offset + "\n%%EOF\n").getBytes());
		assertEquals("BT (Hi) ET", content(open(pdf.toByteArray(), null)));
	}

	@Test
	public void savesNewDocumentIncrementallyAndCompacted() throws Exception {
		// Object 5, "(orphan)", is referenced from nowhere, which is what compact later removes.
		byte[] original = classic(new String[] { CATALOG, PAGES, PAGE, CONTENT, "(orphan)" }, true, null);
		PdfWriter writer = open(original, null);
		// This change to a page that was already loaded is what the incremental save has to
		// append.
		firstPage(writer).put("Rotate", new PdfNumber(90));
		byte[] updated = save(writer, true);
		assertTrue(updated.length > original.length);
		// The original bytes survive unchanged as a prefix of the incremental output.
		assertTrue(Arrays.equals(original, Arrays.copyOf(updated, original.length)));
		// the newest section wins over the original one
		PdfWriter reopened = open(updated, null);
		assertEquals(90, firstPage(reopened).get("Rotate").intValue());
		assertNotNull(reopened.getObject(new PdfObjectRef(reopened, 5, 0)));
		// After compact, object 5, which nothing reached from the trailer, is gone both in memory
		// and after a full save.
		reopened.compact();
		assertNull(reopened.getObject(new PdfObjectRef(reopened, 5, 0)));
		PdfWriter compacted = open(save(reopened, false), null);
		assertNull(compacted.getObject(new PdfObjectRef(compacted, 5, 0)));
		assertEquals("BT (Hi) ET", content(compacted));

		// A writer built from only an ID array saves as a document whose page tree has Count 0.
		PdfArray ids = new PdfArray();
		ids.add(new PdfString("0123456789abcdef"));
		ids.add(new PdfString("0123456789abcdef"));
		PdfWriter created = new PdfWriter(ids);
		PdfDictionary pages = (PdfDictionary)((PdfDictionary)open(save(created, false), null).getTrailer().get("Root")).get("Pages");
		assertEquals(0, pages.get("Count").intValue());
	}

	@Test
	public void encryptionRoundTrips() throws Exception {
		// Each row gives the cipher name and the key length in bits, passed as the last two
		// arguments of encrypt.
		Object[][] kinds = { { "RC4", 40 }, { "RC4", 128 }, { "AES", 128 }, { "AES", 256 } };
		for (int k = 0; k < kinds.length; k++) {
			PdfWriter writer = open(classic(new String[] { CATALOG, PAGES, PAGE, CONTENT }, true, null), null);
			PdfDictionary info = new PdfDictionary();
			info.put("Title", new PdfString("Secret title"));
			// Info is added as an indirect object, so its title string is encrypted with the rest
			// and must not appear in the saved bytes.
			writer.getTrailer().put("Info", writer.addObject(info));
			PdfArray ids = new PdfArray();
			ids.add(new PdfString("0123456789abcdef"));
			writer.getTrailer().put("ID", ids);
			writer.encrypt("user", "owner", new Permissions(-4), ((PdfString)ids.get(0)).getBytes(),
					((Integer)kinds[k][1]).intValue(), (String)kinds[k][0]);
			byte[] saved = save(writer, false);
			// ISO-8859-1 maps each byte to one char, so the search runs over the raw bytes.
			assertFalse(new String(saved, "ISO-8859-1").contains("Secret title"));
			String[] passwords = { "user", "owner" };
			for (int p = 0; p < passwords.length; p++) {
				PdfWriter reopened = open(saved, passwords[p]);
				assertEquals("BT (Hi) ET", content(reopened));
				PdfObject title = ((PdfDictionary)reopened.getTrailer().get("Info")).get("Title");
				assertEquals("Secret title", ((PdfString)title).getValue());
				// Both passwords open the file, but only the owner password reports owner
				// authentication.
				assertEquals(p == 1, reopened.getDecrypter().isOwnerAuthenticated());
			}
			// A wrong password has to fail at open with PdfException.
			try {
				open(saved, "wrong");
				fail("wrong password accepted");
			} catch (PdfException expected) {
			}
			// security removed: the file reads without a password
			PdfWriter clear = open(saved, "owner");
			// Opened with the owner password, clearSecurity lets the next full save be read with
			// no password at all.
			clear.clearSecurity();
			assertEquals("BT (Hi) ET", content(open(save(clear, false), null)));
		}
	}
}
