/*
 * Builds or reads an FDF file on top of the PDF writer. Objects given to addObject are first
 * scanned for references into other documents. Each referenced stream, dictionary or array is
 * copied into this file once, tracked in copies, and the copy's reference replaces the original.
 * write then saves everything through the PDF writer into memory and turns the PDF header into an
 * FDF one.
 */
package com.solvalio.pdf.xref;

import com.solvalio.document.io.PdfWriter;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfContainer;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.StreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An FDF file: objects and a trailer whose Root holds the FDF dictionary.
 */
public class FdfDocument extends PdfWriter {
	/** Foreign reference to the reference of its copy here. */
	private Hashtable copies;

	/**
	 * An empty FDF file; the caller sets the trailer's Root.
	 */
	public FdfDocument() {
		super(new PdfArray());
		// A new file keeps neither ID nor Root in its trailer, and its header version is 1.2.
		trailer.remove("ID"); //$NON-NLS-1$
		trailer.remove("Root"); //$NON-NLS-1$
		setMajorVersion(1);
		setMinorVersion(2);
	}

	/**
	 * Reads an FDF file.
	 */
	public FdfDocument(InputStream in) throws PdfException, IOException {
		super(in, null);
	}

	/**
	 * Adds an object made for this file; what it reaches in another document is copied in, so
	 * the source is left unchanged. Page dictionaries are not copied: entries that lead to one
	 * are dropped.
	 */
	public PdfObjectRef addObject(PdfObject object) {
		// Made on first use and kept for the document's lifetime, so a foreign object reached from
		// several added objects is copied only once.
		if (copies == null)
			copies = new Hashtable();
		try {
			if (object instanceof PdfDictionary) {
				PdfDictionary d = (PdfDictionary)object;
				Enumeration keys = d.keys();
				// Keys are gathered first, so that entries can be removed or replaced without
				// enumerating the dictionary while it changes.
				Vector names = new Vector();
				while (keys.hasMoreElements())
					names.add(keys.nextElement());
				for (int i = 0; i < names.size(); i++) {
					String key = (String)names.get(i);
					PdfObject v = copy(d.getDirect(key));
					if (v == null)
						d.remove(key);
					else
						d.put(key, v);
				}
			}
		} catch (PdfException e) {
		}
		// After a PdfException the entries not yet handled stay as they were, and the object is
		// added anyway.
		return super.addObject(object);
	}

	private PdfObject copy(PdfObject o) throws PdfException {
		if (o instanceof PdfObjectRef) {
			PdfObjectRef ref = (PdfObjectRef)o;
			// References into this file are already usable here and are kept as they are.
			if (ref.getOwner() == this)
				return ref;
			PdfObject target = ref.resolve();
			// An unresolvable reference or a Page dictionary gives null, which the callers turn
			// into a dropped key or a PdfNull.
			if (target == null || target instanceof PdfDictionary && ((PdfDictionary)target).getDirect("Type") != null //$NON-NLS-1$
					&& ((PdfDictionary)target).getDirect("Type").isName("Page")) //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			PdfObjectRef done = (PdfObjectRef)copies.get(ref);
			if (done == null) {
				// Only streams, dictionaries and arrays get a new object; any other target, such
				// as a number, is returned as a direct value.
				PdfContainer c = target instanceof PdfStream ? new PdfStream() : target instanceof PdfDictionary ? (PdfContainer)new PdfDictionary() : target instanceof PdfArray ? new PdfArray() : null;
				if (c == null)
					return target;
				done = super.addObject(c);
				// The copy is registered before it is filled, so a chain of references that leads
				// back here reuses the copy instead of recursing without end.
				copies.put(ref, done);
				fill(c, target);
			}
			return done;
		}
		if (o instanceof PdfContainer) {
			// Direct containers are copied wherever they occur, since they are not shared by
			// reference.
			PdfContainer c = o instanceof PdfStream ? new PdfStream() : o instanceof PdfDictionary ? (PdfContainer)new PdfDictionary() : new PdfArray();
			fill(c, o);
			return c;
		}
		return o;
	}

	private void fill(PdfContainer c, PdfObject source) throws PdfException {
		if (source instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray)source).size(); i++) {
				// In arrays a dropped value becomes PdfNull, so later elements keep their index.
				PdfObject v = copy(((PdfArray)source).getDirect(i));
				((PdfArray)c).add(v == null ? new PdfNull() : v);
			}
			return;
		}
		PdfDictionary d = (PdfDictionary)source;
		Enumeration keys = d.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// In dictionaries a dropped value just leaves the key out.
			PdfObject v = copy(d.getDirect(key));
			if (v != null)
				((PdfDictionary)c).put(key, v);
		}
		// A stream's dictionary entries, filters included, are copied above and its raw bytes as
		// they are, so the data still matches those entries.
		if (source instanceof PdfStream)
			((PdfStream)c).setRawData(((PdfStream)source).getRawData());
	}

	/**
	 * Writes the objects the trailer reaches, under the header %FDF-1.2.
	 */
	public void write(StreamWriter writer) throws IOException, PdfException {
		compact();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		save(out);
		byte[] bytes = out.toByteArray();
		// "%PDF-1.2" becomes "%FDF-1.2"; the length, and so every offset, stays the same
		bytes[1] = 'F';
		writer.write(bytes);
		// Flushing pushes the buffered bytes on to the underlying stream; the writer is left open.
		writer.flush();
	}
}
