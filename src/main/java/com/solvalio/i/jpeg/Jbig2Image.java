package com.solvalio.i.jpeg;

import com.solvalio.jbig2.decoder.Jbig2Decoder;
import com.solvalio.jbig2.error.Jbig2Exception;
import com.solvalio.jbig2.page.Jbig2Page;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.bitmap.BitmapCropper;
import com.solvalio.pdf.bitmap.BitmapScaler;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * JBIG2 image with 1 bit per component. Width and Height come from the stream dictionary, not from
 * the decoded page.
 */
public class Jbig2Image extends ImageFilter {

	/**
	 * Holds the width of the image, and by extension, the length of each line of bits.
	 */
	private int width;

	/**
	 * Holds the height of the image, which is the number of lines read when decoding JBIG2.
	 */
	private int height;

	/**
	 * Holds the encoded data for this image.
	 */
	private byte[] encodedData;

	/**
	 * Holds the global data for this image.
	 */
	private byte[] globalsData;

	/**
	 * Holds the decode map.
	 */
	private int[] decodeMap;

	/**
	 * The bilevel image's color model
	 */
	private IndexColorModel bilevelModel;

	private static final String JBIG2_GLOBALS = "JBIG2Globals"; //$NON-NLS-1$

	/**
	 * Bit 0 maps to gray 255 and bit 1 maps to gray 0.
	 */
	private static final int defaultDecode[] = new int[] { 255, 0 };

	private static IndexColorModel grayscaleModel;
	static {
		byte[] cv = new byte[256];
		for (int i = 0; i < 256; i++) {
			cv[i] = (byte) i;
		}
		grayscaleModel = new IndexColorModel(8, 256, cv, cv, cv);
	}

	private static final int bandOffsets[] = new int[1];

	public Jbig2Image(PdfStream jbig2Stream) throws PdfException {
		int bpc = GeometryUtil.toInt(jbig2Stream.get(BITS_PER_COMPONENT));
		if (bpc != 1) {
			throw new PdfException("Invalid JBIG2 Image"); //$NON-NLS-1$
		}

		width = GeometryUtil.toInt(jbig2Stream.get(WIDTH));
		height = GeometryUtil.toInt(jbig2Stream.get(HEIGHT));

		// A Decode array with fewer than two entries keeps the default map.
		decodeMap = defaultDecode;

		if (jbig2Stream.get(DECODE) != null) {
			PdfArray decodes = (PdfArray) jbig2Stream.get(DECODE);
			if (decodes.size() >= 2) {
				decodeMap = new int[2];
				// Each Decode value d maps to gray (1-d)*255, capped at 255. For example Decode [1
				// 0] gives {0, 255}, which is the reverse of the default.
				decodeMap[0] = (int) Math.min(255, (1 - GeometryUtil.toDouble(decodes.get(0))) * 255);
				decodeMap[1] = (int) Math.min(255, (1 - GeometryUtil.toDouble(decodes.get(1))) * 255);
			}
		}

		// bilevel image's color model
		byte[] cv = new byte[] { (byte) decodeMap[0], (byte) decodeMap[1] };
		// A two-entry palette built from decodeMap, so the packed raster needs no per-pixel
		// remapping.
		bilevelModel = new IndexColorModel(1, 2, cv, cv, cv);

		encodedData = jbig2Stream.getData();

		globalsData = getGlobalsData(jbig2Stream);
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	protected BufferedImage decode(int targetWidth, int targetHeight) throws PdfException {

		try {
			// Decode the byte data
			Vector decodedPages = Jbig2Decoder.decode(globalsData, encodedData, true);

			if (decodedPages == null || decodedPages.size() <= 0) {
				throw new PdfException("No JBIG2 Pages Present"); //$NON-NLS-1$
			}

			// Create the Image
			Jbig2Page page = (Jbig2Page) decodedPages.get(0);

			byte[] pixels = page.getBitmapData();

			// Each bitmap row is padded to whole bytes. For example width 10 needs 2 bytes per
			// row. The long arithmetic keeps large sizes from overflowing.
			if (width <= 0 || height <= 0 || pixels == null
					|| pixels.length < (((long) width + 7) / 8) * (long) height) {
				throw new PdfException("Invalid JBIG2 Image"); //$NON-NLS-1$
			}

			// A target smaller than the image on both axes goes through the 8-bit gray path. Any
			// other size uses the full-size 1-bit raster.
			if (targetWidth < width && targetHeight < height) {
				/*
				 * Create a Raster from the image data. We are subsampling the JBIG2 data before we create the
				 * image so that we can handle the decodeMap ourself.
				 */
				pixels = BitmapScaler.scale(pixels, width, height, decodeMap, 1);

				/**
				 * Crop to the requested width and height.
				 */
				pixels = BitmapCropper.crop(pixels, width, targetWidth, targetHeight);

				WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(pixels, pixels.length),
						targetWidth, targetHeight, targetWidth, 1, bandOffsets, null);

				/**
				 * Create the image using the grayscale colorspace array
				 */
				return new BufferedImage(grayscaleModel, raster, false, null);
			} else {
				/*
				 * Create a Raster from the JBIG2 image data.
				 */
				WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(pixels, pixels.length),
						width, height, 1, null);

				/**
				 * Create the image using the appropriate colorspace
				 */
				return new BufferedImage(bilevelModel, raster, false, null);
			}
		} catch (Jbig2Exception e) {
			LicenseValidator.logError(e);
			throw new PdfException(e.getMessage());
		}
	}

	/**
	 * Always requests the full declared size.
	 */
	public synchronized BufferedImage toImage() {
		return getScaledImage(width, height);
	}

	/**
	 * Returns null when there is no JBIG2Globals stream.
	 */
	private static byte[] getGlobalsData(PdfStream pdfStream) throws PdfException {
		PdfDictionary decodeParms = findDecodeParms(pdfStream);

		if (decodeParms != null) {
			PdfStream pdfGlobals = (PdfStream) decodeParms.get(JBIG2_GLOBALS);
			if (pdfGlobals != null) {
				return pdfGlobals.getData();
			}
		}

		return null;
	}

	private static PdfDictionary findDecodeParms(PdfStream pdfStream) throws PdfException {
		PdfObject filter = pdfStream.get(FILTER);
		if (filter != null) {
			if (filter instanceof PdfArray) {
				// There is a filter array too.
				PdfArray filterArray = (PdfArray) filter;
				// Check for a decodeParms array
				PdfArray decodeParmsArray = (PdfArray) pdfStream.get(DECODE_PARMS);

				// DecodeParms entries pair with filters by index. The first JBIG2Decode filter
				// that has a dictionary at its index wins.
				for (int i = 0; i < filterArray.size(); i++) {
					if (((PdfName) filterArray.get(i)).isName("JBIG2Decode")) { //$NON-NLS-1$

						if (decodeParmsArray != null && decodeParmsArray.get(i) != null
								&& decodeParmsArray.get(i) instanceof PdfDictionary) {
							return (PdfDictionary) decodeParmsArray.get(i);
						}
					}
				}

				return null; // not found
			} else if (filter instanceof PdfName) {
				PdfName pnFilter = (PdfName) filter;
				if (pnFilter.isName("JBIG2Decode")) { //$NON-NLS-1$
					// Get the specific decodeParms dictionary
					return (PdfDictionary) pdfStream.get(DECODE_PARMS);
				}
			}
		}

		return null;
	}

	/**
	 * Helper method to decode pages for a stream
	 */
	public static Vector decodePages(PdfStream stream) throws PdfException, Jbig2Exception {
		byte[] encoded = stream.getData();
		byte[] globals = getGlobalsData(stream);
		return Jbig2Decoder.decode(globals, encoded, true);
	}

	/**
	 * Unlike decode, an empty result is reported as a Jbig2Exception.
	 */
	public static Jbig2Page decodeFirstPage(PdfStream stream) throws Jbig2Exception, PdfException {
		byte[] encoded = stream.getData();
		byte[] globals = getGlobalsData(stream);

		// Decode the data
		Vector decodedPages = Jbig2Decoder.decode(globals, encoded, true);

		if (decodedPages != null && decodedPages.size() > 0) {
			return (Jbig2Page) decodedPages.get(0);
		}

		throw new Jbig2Exception("No JBIG2 Pages."); //$NON-NLS-1$
	}
}
