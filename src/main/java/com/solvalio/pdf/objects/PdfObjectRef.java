/*
 * An indirect reference naming an object by number and generation within one cross-reference
 * table, which resolve asks for the object.
 */
package com.solvalio.pdf.objects;

import com.solvalio.content.XRefTable;
import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;

/**
 * An indirect reference "num gen R" into the table that owns it. Two references are equal when
 * they have the same owner, number and generation.
 */
public class PdfObjectRef extends PdfObject {
	private XRefTable owner;
	private int objectNumber;
	private int generation;

	public PdfObjectRef(XRefTable owner, int objectNumber, int generation) {
		this.owner = owner;
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	public XRefTable getOwner() {
		return owner;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	/**
	 * The object this reference points to, or null when the table has no entry for it.
	 */
	public PdfObject resolve() throws PdfException {
		// A reference without a table resolves to null without any lookup.
		return owner == null ? null : owner.getObject(this);
	}

	public boolean equals(Object o) {
		if (!(o instanceof PdfObjectRef))
			return false;
		PdfObjectRef r = (PdfObjectRef)o;
		// The owner is compared by identity, so 5 0 R from two different tables are different
		// references.
		return r.owner == owner && r.objectNumber == objectNumber && r.generation == generation;
	}

	public int hashCode() {
		// The owner is left out of the hash; equal references still hash alike, e.g. 12 0 R gives
		// 12 * 31 + 0 = 372.
		return objectNumber * 31 + generation;
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException {
		// References are written as plain text and never encrypted, whatever crypt is.
		out.write(objectNumber + " " + generation + " R"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
