package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.logging.ErrorLogger;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.pdf.util.ObjectCache;
import com.solvalio.render.color.CmykColorSpace;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.GrayColorSpace;
import com.solvalio.render.color.IndexedColorSpace;
import com.solvalio.render.color.RgbColorSpace;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.render.operations.SoftMask;

/**
 * <b>ImageCreator</b> has methods for creating image decoder objects from
 * streams and dictionary objects.
 */
public class ImageCreator {
	/**
	 * Holds an ObjectCache to make loading duplicate images faster.
	 */
	private ObjectCache cache = new ObjectCache();

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String IMAGE_MASK = "ImageMask"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String DECODE = "Decode"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String DECODE_PARMS_ABBR = "DP"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String DECODE_PARMS = "DecodeParms"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String COLOR_SPACE_ABBR = "CS"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String BITS_PER_COMPONENT_ABBR = "BPC"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String DECODE_ABBR = "D"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String FILTER_ABBR = "F"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String HEIGHT_ABBR = "H"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String IMAGE_MASK_ABBR = "IM"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	private static final String WIDTH_ABBR = "W"; //$NON-NLS-1$

	/**
	 * Load an image using the object cache if available.
	 */
	public ImageDecoder loadImage(PdfStream imageStream, Resources resources, RenderContext renderContext)
			throws PdfException {
		// Images that share an object reference share one decoder.
		ImageDecoder iDecoder = null;
		PdfObjectRef ref = imageStream.getRef();

		if ((iDecoder = (ImageDecoder) cache.get(ref)) != null) {
			return iDecoder;
		}

		iDecoder = buildImage(imageStream, resources, renderContext);

		// Streams without a reference, such as inline images, are never cached, so each call
		// builds a new decoder.
		if (ref != null)
			cache.put(ref, iDecoder);

		return iDecoder;
	}

	/**
	 * Builds an image decoder object from the given pdfStream. The stream's dictionary can be either in PDF standard
	 * or abbreviated format.
	 * 
	 * @return An image decoder object.
	 */
	public ImageDecoder createImage(PdfStream pdfStream, Resources resources, RenderContext renderContext)
			throws PdfException {
		/*
		 * Read the stream dictionary to see what type of image it is. This code changes the parameters of the dictionary
		 * so that it matches the standard before parsing it.
		 */
		renameKey(pdfStream, COLOR_SPACE_ABBR, "ColorSpace"); //$NON-NLS-1$
		renameKey(pdfStream, BITS_PER_COMPONENT_ABBR, "BitsPerComponent"); //$NON-NLS-1$
		renameKey(pdfStream, DECODE_ABBR, DECODE);
		renameKey(pdfStream, FILTER_ABBR, "Filter"); //$NON-NLS-1$
		renameKey(pdfStream, HEIGHT_ABBR, "Height"); //$NON-NLS-1$
		renameKey(pdfStream, IMAGE_MASK_ABBR, IMAGE_MASK);
		renameKey(pdfStream, WIDTH_ABBR, "Width"); //$NON-NLS-1$
		renameKey(pdfStream, DECODE_PARMS_ABBR, DECODE_PARMS);

		return buildImage(pdfStream, resources, renderContext);
	}

	/**
	 * Renames a key in the dictionary, so the code assumes it is in the standard format.
	 * 
	 * @param pdfStream
	 *            The stream contained the dictionary.
	 * @param abbreviatedName
	 *            The abbreviated name of the key.
	 * @param standardName
	 *            The standard name of the key.
	 * @throws PdfException
	 *             If there is a problem reading
	 */
	private void renameKey(PdfStream pdfStream, String abbreviatedName, String standardName) throws PdfException {
		if (pdfStream.get(abbreviatedName) != null) {
			pdfStream.put(standardName, pdfStream.get(abbreviatedName));
		}
	}

	/**
	 * Build an image from the given pdfStream that contains the image.
	 */
	private ImageDecoder buildImage(PdfStream pdfStream, Resources resources, RenderContext renderContext)
			throws PdfException {
		try {
			// Image masks are checked first, so their ColorSpace, Mask and SMask entries are never
			// read.
			if (pdfStream.get(IMAGE_MASK) != null && GeometryUtil.getBoolean(pdfStream.get(IMAGE_MASK))) {
				return new ImageMaskDecoder(pdfStream);
			}

			// DeviceRGB is assumed when no ColorSpace entry is present.
			ColorSpace colorSpace = RgbColorSpace.getInstance();

			/**
			 * Grab the colorspace if it exists
			 */
			PdfObject csObject = pdfStream.get("ColorSpace"); //$NON-NLS-1$
			if (csObject != null) {
				colorSpace = renderContext.getColorSpaceFactory().createColorSpace(csObject, resources,
						renderContext);
			}

			/**
			 * Handle /Mask or /SMask
			 */
			SoftMask mask = null;

			// When both Mask and SMask are present, only SMask is used.
			if (pdfStream.get("SMask") != null) { //$NON-NLS-1$
				mask = new SoftMask(pdfStream, true, colorSpace);
			} else if (pdfStream.get("Mask") != null) { //$NON-NLS-1$
				mask = new SoftMask(pdfStream, false, colorSpace);
			}

			OptionalContent oContent = null;
			PdfDictionary pdfOCG = (PdfDictionary) pdfStream.get("OC"); //$NON-NLS-1$
			if (pdfOCG != null) {
				oContent = new OptionalContent(pdfOCG, renderContext.getOptionalContentConfig());
			}

			/**
			 * Build the image
			 */
			if (pdfStream.hasFilter("DCTDecode") || pdfStream.hasFilter("DCT")) { //$NON-NLS-1$ //$NON-NLS-2$
				JpegImage jpegImage = new JpegImage(pdfStream, colorSpace, mask);
				jpegImage.setOptionalContent(oContent);
				return jpegImage;
			} else if (pdfStream.hasFilter("JPXDecode")) { //$NON-NLS-1$
				JpxImage jpxImage = new JpxImage(pdfStream, colorSpace, mask);
				jpxImage.setOptionalContent(oContent);
				return jpxImage;
			} else if (pdfStream.hasFilter("JBIG2Decode")) { //$NON-NLS-1$
				Jbig2Image jbig2Image = new Jbig2Image(pdfStream);
				jbig2Image.setOptionalContent(oContent);
				return jbig2Image;
			} else {
				// This order matters if a color space type matches more than one of these checks.
				// Any type not listed falls through to GenericImage.
				if ((colorSpace instanceof RgbColorSpace)) {
					RgbImage rgbi = new RgbImage(pdfStream, mask);
					rgbi.setOptionalContent(oContent);
					return rgbi;
				}

				if (colorSpace instanceof GrayColorSpace) {
					GrayImage gi = new GrayImage(pdfStream, mask);
					gi.setOptionalContent(oContent);
					return gi;
				}

				if (colorSpace instanceof CmykColorSpace) {
					GenericImage ci = new GenericImage(pdfStream, colorSpace, mask);
					ci.setOptionalContent(oContent);
					return ci;
				}

				if (colorSpace instanceof IndexedColorSpace) {
					IndexedImage idxi = new IndexedImage(pdfStream, (IndexedColorSpace) colorSpace, mask);
					idxi.setOptionalContent(oContent);
					return idxi;
				}

				GenericImage gi = new GenericImage(pdfStream, colorSpace, mask);
				gi.setOptionalContent(oContent);
				return gi;
			}
		} catch (Throwable t) {
			ErrorLogger.log(t, "Error creating image: "); //$NON-NLS-1$
			PlaceholderImage ph = new PlaceholderImage(GeometryUtil.toInt(pdfStream.get("Width")), GeometryUtil //$NON-NLS-1$
					.toInt(pdfStream.get("Height"))); //$NON-NLS-1$

			return new ErrorImage(ph.createImage());
		}
	}
}
