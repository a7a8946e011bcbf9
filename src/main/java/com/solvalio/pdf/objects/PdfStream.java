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
		return StreamFilters.decode(rawData, this);
	}

	/**
	 * Stores decoded data, compressing it when the stream's filter is FlateDecode.
	 */
	public void setData(byte[] data) throws PdfException {
		PdfObject filter = get("Filter"); //$NON-NLS-1$
		rawData = filter != null && filter.isName("FlateDecode") ? StreamFilters.flateEncode(data) : data; //$NON-NLS-1$
	}

	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	public void decrypt(Decryptor crypt, int num, int gen) throws PdfException {
		super.decrypt(crypt, num, gen);
		rawData = crypt.decrypt(rawData, num, gen);
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException {
		byte[] data = crypt == null || !encrypted ? rawData : crypt.encrypt(rawData, num, gen);
		put("Length", new PdfNumber(data.length)); //$NON-NLS-1$
		super.writeTo(out, crypt, num, gen);
		out.write("\nstream\n"); //$NON-NLS-1$
		out.write(data);
		out.write("\nendstream"); //$NON-NLS-1$
	}
}
