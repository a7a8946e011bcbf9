package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.operations.SoftMask;

/**
 * A DCTDecode image, decoded by JpegDecoder at its stored size. The mask is not applied yet.
 */
public class JpegImage extends JpegDecoder {
	public JpegImage(PdfStream stream, ColorSpace colorSpace, SoftMask mask) throws PdfException {
		super(stream, colorSpace, null);
	}
}
