/*
 * Carries a soft mask in one of two forms. Built from an ExtGState mask, it is rendered as a
 * content operation that sets or clears the render context's soft mask. Built from an image's Mask
 * or SMask entry, it is used through apply, which turns the entry into one alpha value per pixel
 * and multiplies it into the decoded image's own alpha.
 */
package com.solvalio.render.operations;

import com.solvalio.core.graphics.SoftMaskData;
import com.solvalio.i.jpeg.ImageCreator;
import com.solvalio.i.jpeg.ImageDecoder;
import com.solvalio.i.jpeg.ImageMaskDecoder;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.RenderContext;
import com.solvalio.render.color.ColorSpace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * A soft mask: from an ExtGState (null clears it), or from an image's Mask or SMask entry.
 * An ExtGState mask applies to the painting that follows; an image's mask is applied by its
 * decoder.
 */
public class SoftMask implements ContentOperation {
	/**
	 * Set only by the ExtGState constructor.
	 */
	private SoftMaskData mask;
	/**
	 * Set only by the image constructor; apply reads the Mask or SMask entry and the sample data
	 * from it.
	 */
	private PdfStream image;
	private boolean isSMask;
	/**
	 * Gives the component count used to read colour key ranges.
	 */
	private ColorSpace colorSpace;

	public SoftMask(SoftMaskData mask) {
		this.mask = mask;
	}

	/**
	 * The mask of an image: its SMask entry when isSMask is set, otherwise its Mask entry.
	 */
	public SoftMask(PdfStream image, boolean isSMask, ColorSpace colorSpace) {
		this.image = image;
		this.isSMask = isSMask;
		this.colorSpace = colorSpace;
	}

	/**
	 * Sets the ExtGState mask for later painting, or clears it.
	 */
	public void render(RenderContext rc) {
		// A SoftMask built from an image has a null mask, so rendering one clears any ExtGState
		// mask.
		rc.setSoftMask(mask == null ? null : mask.createMask(rc));
	}

	/**
	 * The decoded image with this mask as its alpha. A colour key Mask hides the pixels whose raw
	 * samples all lie in their ranges; it is read from the image's sample data, so it is not
	 * applied to DCT, JPX or JBIG2 images. A Mask stream (an image mask: painted where its samples
	 * are 0, or 1 with Decode [1 0]) or an SMask (gray values as alpha) may have another size than
	 * the image: the result has the larger width and the larger height of the two.
	 */
	public BufferedImage apply(BufferedImage decoded, ImageDecoder decoder) throws PdfException {
		int width = decoded.getWidth();
		int height = decoded.getHeight();
		int[] alpha;
		PdfObject entry = image.get(isSMask ? "SMask" : "Mask"); //$NON-NLS-1$ //$NON-NLS-2$
		if (entry instanceof PdfArray) {
			if (image.hasFilter("DCTDecode") || image.hasFilter("DCT") || image.hasFilter("JPXDecode") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					|| image.hasFilter("JBIG2Decode")) //$NON-NLS-1$
				return decoded;
			// width and height are still those of the decoded image here, so the key's alpha
			// matches it pixel for pixel.
			alpha = colorKeyAlpha((PdfArray) entry, decoder, width, height);
		} else if (entry instanceof PdfStream) {
			// The mask is drawn onto gray at the common size: an SMask's gray is its alpha, an
			// image mask's painted (black) samples are opaque.
			PdfStream maskStream = (PdfStream) entry;
			// An SMask is decoded as an ordinary image with a fresh render context; a Mask goes
			// through the image-mask decoder.
			BufferedImage maskImage = isSMask ? new ImageCreator().loadImage(maskStream, null, new RenderContext())
					.toImage() : new ImageMaskDecoder(maskStream).toImage();
			// A mask that cannot be decoded leaves the image as it is.
			if (maskImage == null)
				return decoded;
			// Example: a 100 x 50 image with a 200 x 40 mask gives a 200 x 50 result, with both
			// scaled to fill it.
			width = Math.max(width, maskImage.getWidth());
			height = Math.max(height, maskImage.getHeight());
			BufferedImage gray = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = gray.createGraphics();
			// Pixels the mask image leaves transparent stay white: opaque for an SMask, hidden for
			// an image mask once inverted below.
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			g.drawImage(maskImage, 0, 0, width, height, null);
			g.dispose();
			// TYPE_BYTE_GRAY has one band, so this gives one value per pixel in row order, the
			// order the alpha loop below expects.
			alpha = gray.getRaster().getPixels(0, 0, width, height, (int[]) null);
			if (!isSMask) {
				// Inverting makes gray 0 fully opaque and white fully transparent.
				for (int i = 0; i < alpha.length; i++)
					alpha[i] = 255 - alpha[i];
			}
		} else {
			return decoded;
		}

		// The decoded image is scaled into an ARGB image of the common size so its alpha band can
		// be edited.
		BufferedImage masked = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = masked.createGraphics();
		g.drawImage(decoded, 0, 0, width, height, null);
		g.dispose();
		WritableRaster raster = masked.getRaster();
		// Band 3 is alpha in TYPE_INT_ARGB.
		int[] pixelAlpha = raster.getSamples(0, 0, width, height, 3, (int[]) null);
		for (int i = 0; i < pixelAlpha.length; i++)
			pixelAlpha[i] = pixelAlpha[i] * alpha[i] / 255;
		raster.setSamples(0, 0, width, height, 3, pixelAlpha);
		return masked;
	}

	/**
	 * 0 where every component of a pixel's raw sample lies within its [min max] pair, 255
	 * elsewhere.
	 */
	private int[] colorKeyAlpha(PdfArray key, ImageDecoder decoder, int width, int height) throws PdfException {
		int n = colorSpace.getNumComponents();
		int[][] samples = decoder.decodeSamples(image.getData(), 1, height, width * n,
				GeometryUtil.toInt(image.get("BitsPerComponent"))); //$NON-NLS-1$
		int[] range = new int[2 * n];
		for (int i = 0; i < range.length; i++)
			range[i] = i < key.size() ? GeometryUtil.toInt(key.get(i)) : -1;
		int[] alpha = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean inKey = true;
				// The loop stops at the first component outside its range.
				for (int c = 0; c < n && inKey; c++) {
					// Each row holds width * n samples, n consecutive values per pixel.
					int s = samples[y][x * n + c];
					inKey = s >= range[2 * c] && s <= range[2 * c + 1];
				}
				// Example: an RGB key [0 10 0 10 200 255] hides the pixel (5, 3, 220) but not (5,
				// 30, 220).
				alpha[y * width + x] = inKey ? 0 : 255;
			}
		}
		return alpha;
	}
}
