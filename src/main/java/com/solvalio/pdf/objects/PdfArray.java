/*
 * Ordered list of PDF values, kept as stored and resolved only when read through get. decrypt and
 * writeTo walk the items in order, handing each the number and generation of the enclosing
 * indirect object.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;
import java.util.Vector;

public class PdfArray extends PdfContainer {
	private Vector items = new Vector();

	public int size() {
		return items.size();
	}

	/**
	 * The item at the index with an indirect reference resolved; null past the end.
	 */
	public PdfObject get(int index) throws PdfException {
		PdfObject o = getDirect(index);
		return o instanceof PdfObjectRef ? ((PdfObjectRef)o).resolve() : o;
	}

	/**
	 * The item as stored, references unresolved; null past the end.
	 */
	public PdfObject getDirect(int index) {
		// An index past the end gives null, but a negative index throws from the Vector.
		return index < items.size() ? (PdfObject)items.get(index) : null;
	}

	public void add(PdfObject item) {
		items.add(item);
	}

	public void insert(PdfObject item, int index) {
		items.add(index, item);
	}

	public void set(int index, PdfObject item) {
		items.set(index, item);
	}

	public void remove(int index) {
		items.remove(index);
	}

	public void decrypt(Decryptor crypt, int num, int gen) throws PdfException {
		for (int i = 0; i < items.size(); i++)
			getDirect(i).decrypt(crypt, num, gen);
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException {
		out.write("["); //$NON-NLS-1$
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				out.write(" "); //$NON-NLS-1$
			// When this array is marked not encrypted, items get a null decryptor and their
			// strings are written as stored.
			getDirect(i).writeTo(out, encrypted ? crypt : null, num, gen);
		}
		out.write("]"); //$NON-NLS-1$
	}
}
