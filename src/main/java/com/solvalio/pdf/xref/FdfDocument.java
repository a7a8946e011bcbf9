package com.solvalio.pdf.xref;

import com.solvalio.document.io.PdfWriter;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.util.StreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An FDF file: objects and a trailer whose Root holds the FDF dictionary.
 */
public class FdfDocument extends PdfWriter {
	/**
	 * An empty FDF file; the caller sets the trailer's Root.
	 */
	public FdfDocument() {
		super(new PdfArray());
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
		writer.flush();
	}
}
