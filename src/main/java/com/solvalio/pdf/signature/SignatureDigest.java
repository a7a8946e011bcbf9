/*
 * Computes the digest for one signature: prepare reads the ByteRange and opens SHA-256, update is
 * called with consecutive chunks of the file, finish closes the digest and getDigest returns it.
 * Calls must come in that order, and chunks must arrive in file order, since the digest depends on
 * byte order.
 */
package com.solvalio.pdf.signature;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-256 digest of the byte ranges one signature covers (its ByteRange), fed chunk by chunk
 * from the file.
 */
public class SignatureDigest {
	private PdfDictionary signature;
	private long[] ranges;
	private MessageDigest digest;
	private byte[] result;

	public SignatureDigest(PdfDictionary signature) {
		this.signature = signature;
	}

	/**
	 * The signature dictionary (the field's V).
	 */
	public PdfDictionary getSignatureData() {
		return signature;
	}

	/**
	 * Reads the byte ranges (offset and length pairs) and starts the digest.
	 */
	public void prepare() throws IOException {
		PdfObject o = signature.getDirect("ByteRange"); //$NON-NLS-1$
		PdfArray byteRange = o instanceof PdfArray ? (PdfArray)o : new PdfArray();
		// An odd count is rounded down to whole pairs, e.g. 5 numbers give 4; a missing ByteRange
		// gives no ranges and a digest of no bytes.
		ranges = new long[byteRange.size() / 2 * 2];
		for (int i = 0; i < ranges.length; i++)
			ranges[i] = byteRange.getDirect(i).intValue();
		try {
			digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * buf holds len bytes of the file starting at offset pos; the part inside the ranges is
	 * digested.
	 */
	public void update(byte[] buf, int pos, int len) throws IOException {
		for (int i = 0; i < ranges.length; i += 2) {
			long from = Math.max(pos, ranges[i]);
			// For ranges [0 100 200 50] and a chunk at pos 80 of length 150, the first range gives
			// bytes 80 to 100 (buf index 0, 20 bytes) and the second 200 to 230 (index 120, 30
			// bytes); the gap between them is skipped.
			long to = Math.min(pos + len, ranges[i] + ranges[i + 1]);
			if (from < to)
				digest.update(buf, (int)(from - pos), (int)(to - from));
		}
	}

	public void finish() throws IOException {
		result = digest.digest();
	}

	/**
	 * The digest once finished, else null.
	 */
	public byte[] getDigest() {
		return result;
	}
}
