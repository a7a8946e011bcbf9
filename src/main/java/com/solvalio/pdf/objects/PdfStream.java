/*
 * A stream object: a dictionary plus the bytes stored under it. Callers read decoded data through
 * getData, replace it through setData (which re-encodes with Flate when the dictionary asks for
 * it) or setRawData, and wrap content in q and Q through pushState and popState; writeTo sets
 * Length from the bytes actually written.
 */
package com.solvalio.pdf.objects;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.io.StreamFilters;

import java.io.IOException;

/**
 * A stream dictionary with its data as stored in the file (encoded by its filters).
 */
public class PdfStream extends PdfDictionary {
	/**
	 * Starts empty, so a new stream writes a zero Length and an empty body.
	 */
	private byte[] rawData = new byte[0];

	public PdfStream() {
	}

	/**
	 * A stream with a copy of the dictionary's entries and no data yet.
	 */
	public PdfStream(PdfDictionary dictionary) {
		super(dictionary);
	}

	/**
	 * The data with its filters undone; image-only filters are left in place.
	 */
	public byte[] getData() throws PdfException {
		// Decoding follows the Filter and related entries of this dictionary, so those entries
		// must match the stored bytes.
		return StreamFilters.decode(rawData, this);
	}

	/**
	 * True when the Filter entry is the named filter or an array that holds it.
	 */
	public boolean hasFilter(String name) throws PdfException {
		PdfObject filter = get("Filter"); //$NON-NLS-1$
		if (filter instanceof PdfArray) {
			// Filter names are compared without regard to case through isName.
			for (int i = 0; i < ((PdfArray)filter).size(); i++)
				if (((PdfArray)filter).get(i).isName(name))
					return true;
			return false;
		}
		return filter != null && filter.isName(name);
	}

	/**
	 * Stores decoded data, compressing it when the stream's filter is FlateDecode.
	 */
	public void setData(byte[] data) throws PdfException {
		PdfObject filter = get("Filter"); //$NON-NLS-1$
		// Compression happens only when Filter is a single name; for any other Filter, including
		// an array, the bytes are stored as given.
		rawData = filter != null && filter.isName("FlateDecode") ? StreamFilters.flateEncode(data) : data; //$NON-NLS-1$
	}

	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	/**
	 * Puts "q" before the content (a content stream), saving the graphics state for what follows.
	 */
	public void pushState() throws PdfException {
		// getData is evaluated before setContent runs, so the old bytes are decoded under the old
		// Filter before that entry changes.
		setContent("q\n", getData(), ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Puts "Q" after the content, restoring the state saved by a pushState.
	 */
	public void popState() throws PdfException {
		setContent("", getData(), "\nQ\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Stores decoded content between two texts; only a plain FlateDecode filter is kept.
	 */
	private void setContent(String before, byte[] data, String after) throws PdfException {
		// The stored bytes will be plain or Flate-only, so parameters for the old filters no
		// longer apply.
		remove("DecodeParms"); //$NON-NLS-1$
		PdfObject filter = get("Filter"); //$NON-NLS-1$
		if (filter != null && !filter.isName("FlateDecode")) //$NON-NLS-1$
			remove("Filter"); //$NON-NLS-1$
		// The texts are ASCII, so their character count equals their byte count; pushState on 10
		// bytes of content gives 12, popState gives 13.
		byte[] b = new byte[before.length() + data.length + after.length()];
		System.arraycopy(before.getBytes(), 0, b, 0, before.length());
		System.arraycopy(data, 0, b, before.length(), data.length);
		System.arraycopy(after.getBytes(), 0, b, before.length() + data.length, after.length());
		setData(b);
	}

	public void decrypt(Decryptor crypt, int num, int gen) throws PdfException {
		super.decrypt(crypt, num, gen);
		// The dictionary's strings are decrypted first, then the stream bytes with the same object
		// key.
		rawData = crypt.decrypt(rawData, num, gen);
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException {
		// Bytes are encrypted only when a crypt is given and the inherited encrypted flag is set;
		// otherwise the stored bytes go out as they are.
		byte[] data = crypt == null || !encrypted ? rawData : crypt.encrypt(rawData, num, gen);
		// Length must be set before the dictionary is written, and from the bytes that follow,
		// since encrypting can change their count.
		put("Length", new PdfNumber(data.length)); //$NON-NLS-1$
		super.writeTo(out, crypt, num, gen);
		out.write("\nstream\n"); //$NON-NLS-1$
		out.write(data);
		out.write("\nendstream"); //$NON-NLS-1$
	}
}
