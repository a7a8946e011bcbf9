/*
 * Holds a document's objects, read from a source or newly created, and writes them out. save
 * writes a header, every object in number order and a fresh cross-reference section.
 * saveIncremental copies the source bytes and appends only the objects loaded or added, with a
 * section that links back through Prev. Both paths record each object's byte offset in an
 * XRefWriter as it is written, then write the cross-reference part from those offsets. Security
 * set by encrypt or clearSecurity replaces the source's for every later save, and a pending
 * signature is applied once, to the next incremental save.
 */
package com.solvalio.document.io;

import com.solvalio.content.XRefEntry;
import com.solvalio.content.XRefTable;
import com.solvalio.core.util.PdfOutput;
import com.solvalio.document.signing.SignatureDictionary;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.io.DataSource;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfLong;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.writer.XRefWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The object table of an open document, and the writer that saves it: in full, with a classic
 * cross-reference table or, where the source used one, a cross-reference stream; or as an
 * incremental update appended to the original bytes.
 */
public class PdfWriter extends XRefTable {
	/**
	 * New security for saves; when it is null and securityChanged is set, saves are written
	 * unencrypted.
	 */
	private Decryptor encryptor;
	/**
	 * Tells unchanged source security apart from security the caller has cleared or replaced.
	 */
	private boolean securityChanged;
	private SignatureDictionary signatureDictionary;

	/**
	 * A new document: a catalog with an empty page tree and the given file IDs.
	 */
	public PdfWriter(PdfArray fileIds) {
		// The catalog becomes the trailer's Root, and the empty page tree with Count 0 is then
		// hung under it as Pages.
		PdfDictionary catalog = new PdfDictionary();
		catalog.put("Type", new PdfName("Catalog")); //$NON-NLS-1$ //$NON-NLS-2$
		trailer = new PdfDictionary();
		trailer.put("Root", addObject(catalog)); //$NON-NLS-1$
		trailer.put("ID", fileIds); //$NON-NLS-1$

		PdfDictionary pages = new PdfDictionary();
		pages.put("Type", new PdfName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
		pages.put("Kids", new PdfArray()); //$NON-NLS-1$
		pages.put("Count", new PdfNumber(0)); //$NON-NLS-1$
		catalog.put("Pages", addObject(pages)); //$NON-NLS-1$
	}

	/**
	 * Reads a whole file; encryptionParams holds the password of an encrypted one.
	 */
	public PdfWriter(InputStream in, EncryptionParams encryptionParams) throws PdfException, IOException {
		super(new DataSource(in), encryptionParams);
	}

	/**
	 * The security that saving applies: the source's, or what encrypt or clearSecurity set.
	 */
	public Decryptor getDecrypter() {
		// writeObject passes this to each object's writeTo, so this is the security that saving
		// actually applies.
		return securityChanged ? encryptor : decrypter;
	}

	/**
	 * Sets new security for the next save. A name containing "AES" asks for AES at 128 bits;
	 * 256 bits is always AES; 40 bits is RC4.
	 */
	public void encrypt(String userPassword, String ownerPassword, Permissions permissions, byte[] firstId, int keyLength, String algorithm) throws PdfException {
		// The algorithm name is matched without regard to case, so "aes" and "AESV2" both turn the
		// AES flag on.
		encryptor = new Decryptor(userPassword, ownerPassword, permissions, firstId, keyLength,
				algorithm != null && algorithm.toUpperCase().indexOf("AES") >= 0); //$NON-NLS-1$
		securityChanged = true;
		// The Encrypt entry now refers to a new object; one added by an earlier call stays in the
		// table until compact drops it.
		trailer.put("Encrypt", addObject(encryptor.getEncryptDictionary())); //$NON-NLS-1$
	}

	/**
	 * The signature to apply on the next incremental save, which signs the file it writes.
	 */
	public void setSignatureDictionary(SignatureDictionary signatureDictionary) {
		this.signatureDictionary = signatureDictionary;
	}

	/**
	 * The next save writes the document without encryption.
	 */
	public void clearSecurity() {
		encryptor = null;
		securityChanged = true;
		trailer.remove("Encrypt"); //$NON-NLS-1$
	}

	/**
	 * Drops every object that the trailer no longer reaches.
	 */
	public void compact() throws PdfException {
		Hashtable reachable = new Hashtable();
		Vector pending = new Vector();
		// A depth-first walk from the trailer using a stack; each reference is followed only once,
		// so cycles end.
		pending.add(trailer);
		while (!pending.isEmpty()) {
			PdfObject obj = (PdfObject)pending.remove(pending.size() - 1);
			if (obj instanceof PdfObjectRef) {
				PdfObjectRef ref = (PdfObjectRef)obj;
				// References belonging to another owner are neither marked nor followed.
				if (ref.getOwner() == this && !reachable.containsKey(ref)) {
					reachable.put(ref, ref);
					PdfObject target = getObject(ref);
					if (target != null)
						pending.add(target);
				}
			} else if (obj instanceof PdfDictionary) {
				Enumeration e = ((PdfDictionary)obj).elements();
				while (e.hasMoreElements())
					pending.add(e.nextElement());
			} else if (obj instanceof PdfArray) {
				PdfArray array = (PdfArray)obj;
				for (int i = 0; i < array.size(); i++)
					pending.add(array.getDirect(i));
			}
		}
		// Every table entry whose reference was not reached is removed.
		Enumeration keys = entries.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (!reachable.containsKey(key))
				entries.remove(key);
		}
	}

	/**
	 * Writes the whole document anew. Old cross-reference and object streams are left out; the
	 * objects they held are written one by one.
	 */
	public void save(OutputStream outputStream) throws IOException, PdfException {
		PdfOutput out = new PdfOutput(outputStream);
		// The second line is a comment made of bytes above 127, one byte each, which marks the
		// file as binary.
		out.write("%PDF-" + getMajorVersion() + "." + getMinorVersion() + "\n%\u00e2\u00e3\u00cf\u00d3\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		XRefWriter xrefWriter = new XRefWriter(false);
		// Objects are written first, so their offsets are known when the cross-reference section
		// is written.
		writeObjects(out, xrefWriter, false);
		writeXref(out, xrefWriter, false);
	}

	/**
	 * Appends the objects read or added since opening, and a cross-reference section pointing
	 * back to the original one, to the original bytes. A new document is saved in full.
	 */
	public void saveIncremental(OutputStream outputStream) throws IOException, PdfException {
		if (source == null) {
			save(outputStream);
			return;
		}
		// A pending signature is filled in once the whole file is written, so it is kept in memory.
		ByteArrayOutputStream signed = signatureDictionary == null ? null : new ByteArrayOutputStream();
		PdfOutput out = new PdfOutput(signed == null ? outputStream : signed);
		// The whole source is read into memory and copied unchanged, so earlier sections and
		// signatures keep their offsets.
		byte[] original = new byte[(int)source.length()];
		source.read(0, original, 0, original.length);
		out.write(original);
		// A line feed makes sure the first appended object starts on a line of its own.
		if (original.length > 0 && original[original.length - 1] != '\n')
			out.write("\n"); //$NON-NLS-1$
		XRefWriter xrefWriter = new XRefWriter(true);
		// When nothing was loaded or added, the catalog is written anyway, so the update holds at
		// least one object.
		if (!writeObjects(out, xrefWriter, true)) {
			PdfObjectRef root = (PdfObjectRef)trailer.getDirect("Root"); //$NON-NLS-1$
			writeObject(out, xrefWriter, root, getObject(root));
		}
		long xrefOffset = writeXref(out, xrefWriter, true);
		if (signed != null) {
			// The signed file becomes the source, so later saves append to it and keep the
			// signature's bytes as they are.
			byte[] file = signed.toByteArray();
			// sign gets the complete file bytes; the dictionary is then cleared, so the next save
			// is not signed again.
			signatureDictionary.sign(file);
			signatureDictionary = null;
			outputStream.write(file);
			source = new DataSource(file);
			// startXref now points at this section, so the Prev of the next incremental save links
			// to it.
			startXref = xrefOffset;
		}
	}

	/**
	 * Writes the objects in number order; with onlyLoaded, just those in memory. Returns whether
	 * any was written.
	 */
	private boolean writeObjects(PdfOutput out, XRefWriter xrefWriter, boolean onlyLoaded) throws IOException, PdfException {
		Vector refs = new Vector(entries.keySet());
		// Sorted by object number, so objects appear in ascending order in the file.
		Collections.sort(refs, new Comparator() {
			public int compare(Object a, Object b) {
				return ((PdfObjectRef)a).getObjectNumber() - ((PdfObjectRef)b).getObjectNumber();
			}
		});
		boolean written = false;
		for (int i = 0; i < refs.size(); i++) {
			PdfObjectRef ref = (PdfObjectRef)refs.get(i);
			// Skipped: objects not loaded, during an incremental save, and any reference listed in
			// xrefStreamRefs.
			if (onlyLoaded && !((XRefEntry)entries.get(ref)).isLoaded() || xrefStreamRefs != null && xrefStreamRefs.contains(ref))
				continue;
			PdfObject obj = getObject(ref);
			PdfObject type = obj instanceof PdfStream ? ((PdfStream)obj).get("Type") : null; //$NON-NLS-1$
			// Objects that resolve to null get no entry.
			if (obj == null || type != null && (type.isName("XRef") || type.isName("ObjStm"))) //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			writeObject(out, xrefWriter, ref, obj);
			written = true;
		}
		return written;
	}

	private void writeObject(PdfOutput out, XRefWriter xrefWriter, PdfObjectRef ref, PdfObject obj) throws IOException, PdfException {
		// The offset is taken before the obj header, so the entry points at the header itself.
		xrefWriter.addEntry(ref, out.getPosition());
		out.write(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The object number and generation are passed in because PDF encryption derives each
		// object's key from them.
		obj.writeTo(out, getDecrypter(), ref.getObjectNumber(), ref.getGeneration());
		out.write("\nendobj\n"); //$NON-NLS-1$
	}

	/**
	 * A classic table and trailer, or a cross-reference stream where the source had one, then
	 * startxref. An incremental section points back to the previous one with Prev. Returns the
	 * offset of the section.
	 */
	private long writeXref(PdfOutput out, XRefWriter xrefWriter, boolean incremental) throws IOException, PdfException {
		long xrefOffset;
		if (xrefKind == KIND_NONE) {
			xrefOffset = out.getPosition();
			xrefWriter.writeXrefTable(out, 0, !incremental);
			// A copy, so the kept trailer does not gain Prev or lose XRefStm.
			PdfDictionary copy = new PdfDictionary(trailer);
			copy.remove("XRefStm"); //$NON-NLS-1$
			copy.remove("Prev"); //$NON-NLS-1$
			if (incremental)
				copy.put("Prev", new PdfLong(startXref)); //$NON-NLS-1$
			// Size is one above the highest object number, so a highest of 41 gives 42. An
			// incremental section counts the whole table; a full save counts only what was
			// written.
			copy.put("Size", new PdfNumber((incremental ? maxObjectNumber : xrefWriter.maxObjectNumber()) + 1)); //$NON-NLS-1$
			out.write("trailer\n"); //$NON-NLS-1$
			// The trailer is written with no decrypter, so its strings stay unencrypted.
			copy.writeTo(out, null, 0, 0);
		} else {
			xrefOffset = xrefWriter.writeXrefStream(this, out, 0, startXref, !incremental);
			if (xrefStreamRefs == null)
				xrefStreamRefs = new Vector();
			// The stream's reference, numbered maxObjectNumber, is remembered so that writeObjects
			// skips it on later saves.
			xrefStreamRefs.add(new PdfObjectRef(this, maxObjectNumber, 0));
		}
		// startxref gives the section's offset, which readers look up from the end of the file.
		out.write("\nstartxref\n" + xrefOffset + "\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return xrefOffset;
	}
}
