package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Name keys (without the slash) to values, kept in the order they were put.
 */
public class PdfDictionary extends PdfContainer {
	protected LinkedHashMap entries = new LinkedHashMap();

	public PdfDictionary() {
	}

	/**
	 * A shallow copy of another dictionary's entries.
	 */
	public PdfDictionary(PdfDictionary source) {
		entries.putAll(source.entries);
	}

	/**
	 * The value with an indirect reference resolved; null when the key is missing.
	 */
	public PdfObject get(String key) throws PdfException {
		PdfObject o = getDirect(key);
		return o instanceof PdfObjectRef ? ((PdfObjectRef)o).resolve() : o;
	}

	/**
	 * The value as stored, references unresolved.
	 */
	public PdfObject getDirect(String key) {
		return (PdfObject)entries.get(key);
	}

	public void put(String key, PdfObject value) {
		entries.put(key, value);
	}

	public void remove(String key) {
		entries.remove(key);
	}

	public int size() {
		return entries.size();
	}

	/**
	 * The keys at the time of the call, so the dictionary may change while they are read.
	 */
	public Enumeration keys() {
		return new Vector(entries.keySet()).elements();
	}

	public Enumeration elements() {
		return new Vector(entries.values()).elements();
	}

	public void decrypt(Decryptor crypt, int num, int gen) throws PdfException {
		Enumeration e = elements();
		while (e.hasMoreElements())
			((PdfObject)e.nextElement()).decrypt(crypt, num, gen);
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException {
		out.write("<<"); //$NON-NLS-1$
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			new PdfName(key).writeTo(out, null, num, gen);
			out.write(" "); //$NON-NLS-1$
			getDirect(key).writeTo(out, encrypted ? crypt : null, num, gen);
		}
		out.write(">>"); //$NON-NLS-1$
	}
}
