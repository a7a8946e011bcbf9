/*
 * Joins the decoded data of the streams in a list into one byte array when the object is built,
 * and serves that array as a ByteArrayInputStream.
 */
package com.solvalio.core.io;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The decoded data of a list of streams, read one after another. A line end is put between two
 * streams, so the last token of one cannot join the first token of the next; entries that are
 * not streams are skipped.
 */
public class ByteVectorInput extends ByteArrayInputStream {

	public ByteVectorInput(Vector streams) throws PdfException {
		super(join(streams));
	}

	private static byte[] join(Vector streams) throws PdfException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < streams.size(); i++) {
			if (!(streams.elementAt(i) instanceof PdfStream))
				continue;
			byte[] b = ((PdfStream) streams.elementAt(i)).getData();
			out.write(b, 0, b.length);
			// The line end follows every stream, the last one included, so two streams of 3 bytes
			// each give 8 bytes.
			out.write('\n');
		}
		return out.toByteArray();
	}
}
