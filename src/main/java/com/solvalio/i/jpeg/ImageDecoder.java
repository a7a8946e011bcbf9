package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.graphics.GraphicsTarget;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Base for image decoders. Sample data rows always start on a byte boundary, and every unpacked
 * sample array has one row per component per image line.
 */
public abstract class ImageDecoder {
	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String FILTER = "Filter"; //$NON-NLS-1$
	
	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String DCT_DECODE = "dctdecode"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String BITS_PER_COMPONENT = "BitsPerComponent"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String COLOR_SPACE = "colorspace"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String DEVICE_RGB = "devicergb"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String WIDTH = "Width"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String HEIGHT = "Height"; //$NON-NLS-1$

	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String DECODE = "Decode"; //$NON-NLS-1$
	
	/**
	 * Holds the name of this entry in image parsing.
	 */
	protected static final String DECODE_PARMS = "DecodeParms"; //$NON-NLS-1$

	/**
	 * Holds the optional content.  Set to null of there is none.
	 */
	private OptionalContent optionalContent;

	public abstract BufferedImage toImage();

	public abstract int getWidth();

	public abstract int getHeight();

	/**
	 * Writes packed samples into the raster after checking their length. Here the bytes are
	 * pixel-interleaved within each line (x0c0 x0c1 … x1c0 …). 1-bit samples become 0 or 255,
	 * 8-bit samples are copied, and other depths are scaled to 0..255.
	 */
	public void writeSamples(WritableRaster raster, byte[] data, int numComponents, int bitsPerComponent)
			throws PdfException {
		checkSampleData(data, numComponents, raster.getHeight(), raster.getWidth(), bitsPerComponent);

		if (bitsPerComponent == 1) {
			writeBilevelSamples(raster, data, numComponents);
		} else if (bitsPerComponent == 8) {
			writeByteSamples(raster, data, numComponents);
		} else {
			// non 8 bit image write the pixels ourself to the raster
			writeBitSamples(raster, data, numComponents, bitsPerComponent);
		}
	}

	/**
	 * Returns an array of numComponents*h rows of w values. Row y*numComponents+c holds component
	 * c of line y. 1-bit and other sub-byte depths keep their raw values and are not scaled to
	 * 0..255.
	 */
	public int[][] decodeSamples(byte[] data, int numComponents, int h, int w, int bitsPerComponent) throws PdfException {
		checkSampleData(data, numComponents, h, w, bitsPerComponent);
		if (bitsPerComponent == 1) {
			return unpackBilevelSamples(data, numComponents, h, w);
		} else if (bitsPerComponent == 8) {
			return unpackByteSamples(data, numComponents, h, w);
		} else {
			// non 8 bit image, unpack the bits ourself
			return unpackBitSamples(data, numComponents, h, w, bitsPerComponent);
		}
	}

	private static void checkSampleData(byte[] data, int numComponents, int h, int w, int bitsPerComponent)
			throws PdfException {
		// The long product guards the numComponents*h row count of the result array against int
		// overflow.
		if (data == null || numComponents < 0 || h < 0 || w < 0 || (long) numComponents * h > Integer.MAX_VALUE) {
			throw new PdfException("Invalid image size."); //$NON-NLS-1$
		}
		// each row starts on a byte boundary
		double needed = Math.ceil((double) w * numComponents * bitsPerComponent / 8) * h;
		// The bit readers read data[0] before their loops, even when w or h is zero, so at least
		// one byte is required.
		if (bitsPerComponent != 8) {
			needed = Math.max(needed, 1);
		}
		if (data.length < needed) {
			throw new PdfException("Unexpected end of image."); //$NON-NLS-1$
		}
	}

	/**
	 * 8-bit pixel-interleaved layout. The sample for (x, y, c) is at y*w*numComponents +
	 * x*numComponents + c.
	 */
	private void writeByteSamples(WritableRaster raster, byte[] data, int numComponents) {
		for (int y = 0; y < raster.getHeight(); y++) {
			int rowOffset = y * (raster.getWidth() * numComponents);
			for (int x = 0; x < raster.getWidth(); x++) {
				int pixelOffset = rowOffset + (x * numComponents);
				for (int c = 0; c < numComponents; c++) {
					raster.setSample(x, y, c, toUnsigned(data[pixelOffset + c]));
				}
			}
		}
	}

	/**
	 * In this layout each line holds component planes one after another. The sample for (x, y, c)
	 * is at y*numComponents*w + c*w + x.
	 */
	private int[][] unpackByteSamples(byte[] data, int numComponents, int h, int w) {
		int[][] vals = new int[numComponents * h][w];
		for (int y = 0; y < h; y++) {
			for (int c = 0; c < numComponents; c++) {
				int yc = y * (numComponents * w) + c * w;
				int p = y * numComponents + c;
				for (int x = 0; x < w; x++) {
					vals[p][x] = toUnsigned(data[yc + x]);
				}
			}
		}

		return vals;
	}

	private void writeBitSamples(WritableRaster raster, byte[] data, int numComponents, int bitsPerComponent)
			throws PdfException {
		int rgb = 0;

		// largest value a component can hold in the given number of bits
		double max = Math.pow(2, bitsPerComponent) - 1;

		// track the current location in the data array
		int byteInd = 0;

		// flag set when we have hit the end of the data array
		boolean eoi = false;

		// mask of the next bit to be read from the current byte
		// starts at the high bit, 128
		int byteBuff = 128;

		// shift the byteBuff to the next bit to be read
		int shift = 7;

		// read in the first byte in the data array
		int cur = toUnsigned(data[byteInd]);

		int rgbBits = 0;
		for (int y = 0; y < raster.getHeight(); y++) {
			for (int x = 0; x < raster.getWidth(); x++) {
				for (int c = 0; c < numComponents; c++) {

					// holds the rgb value for each components based on how many bits are
					// consumed by that value
					rgb = 0;

					// Bits are read most significant first. eoi only ends the read when another
					// bit is needed, so data that ends on the last required bit is accepted.
					for (int i = 0; i < bitsPerComponent; i++) {
						if (!eoi) {
							rgb <<= 1;
							rgb |= (cur & byteBuff) >> shift;
							byteBuff >>= 1; // shift the next bite to be read
							shift--; // shift the next bite to be read
							if (byteBuff == 0) {
								byteBuff = 128;
								shift = 7;
								byteInd++;
								if (byteInd < data.length) {
									cur = toUnsigned(data[byteInd]);
								} else {
									// We're out of data
									eoi = true;
								}
							}
						} else {
							throw new PdfException("Unexpected end of image."); //$NON-NLS-1$
						}
					}

					rgbBits = (int) ((rgb / max) * 255);
					raster.setSample(x, y, c, rgbBits);
				}
			}

			/*
			 * Skip to next byte. We want raw data, so each row should start on a byte boundary
			 */
			if (byteBuff != 128) {
				byteBuff = 128;
				shift = 7;
				byteInd++;

				if (byteInd < data.length) {
					cur = toUnsigned(data[byteInd]);
				} else {
					eoi = true;
				}
			}
		}
	}

	/**
	 * Same bit walk as writeBitSamples, but the order is line, component, then x, and raw values
	 * are stored unscaled.
	 */
	private int[][] unpackBitSamples(byte[] data, int numComponents, int h, int w, int bitsPerComponent) throws PdfException {
		int[][] rgbBits = new int[numComponents * h][w];
		int rgb = 0;

		// track the current location in the data array
		int byteInd = 0;

		// flag set when we have hit the end of the data array
		boolean eoi = false;

		// mask of the next bit to be read from the current byte
		// starts at the high bit, 128
		int byteBuff = 128;

		// shift the byteBuff to the next bit to be read
		int shift = 7;

		// read in the first byte in the data array
		int cur = toUnsigned(data[byteInd]);

		for (int y = 0; y < h; y++) {
			for (int c = 0; c < numComponents; c++) {
				for (int x = 0; x < w; x++) {

					// holds the rgb value for each components based on how many bits are
					// consumed by that value
					rgb = 0;

					for (int i = 0; i < bitsPerComponent; i++) {
						if (!eoi) {
							rgb <<= 1;
							rgb |= (cur & byteBuff) >> shift;
							byteBuff >>= 1; // shift the next bite to be read
							shift--; // shift the next bite to be read
							if (byteBuff == 0) {
								byteBuff = 128;
								shift = 7;
								byteInd++;
								if (byteInd < data.length) {
									cur = toUnsigned(data[byteInd]);
								} else {
									// We're out of data
									eoi = true;
								}
							}
						} else {
							throw new PdfException("Unexpected end of image."); //$NON-NLS-1$
						}
					}

					rgbBits[y * numComponents + c][x] = rgb;
				}
			}

			/*
			 * Skip to next byte. We want raw data, so each row should start on a byte boundary
			 */
			if (byteBuff != 128) {
				byteBuff = 128;
				shift = 7;
				byteInd++;

				if (byteInd < data.length) {
					cur = toUnsigned(data[byteInd]);
				} else {
					eoi = true;
				}
			}
		}

		return rgbBits;
	}

	/**
	 * Each set bit becomes 255 and each clear bit becomes 0, for every component. The data is
	 * pixel-interleaved within each line.
	 */
	private void writeBilevelSamples(WritableRaster raster, byte[] data, int numComponents) throws PdfException {
		// track the current location in the data array
		int byteInd = 0;

		// flag set when we have hit the end of the data array
		boolean eoi = false;

		// mask of the next bit to be read from the current byte
		// starts at the high bit, 128
		int byteBuff = 128;

		int rgb = toUnsigned(data[byteInd]);

		// shift the byteBuff to the next bit to be read
		int shift = 7;

		for (int y = 0; y < raster.getHeight(); y++) {
			for (int x = 0; x < raster.getWidth(); x++) {
				// The end-of-data test is per pixel. Running out in the middle of a pixel's
				// components is only detected at the next pixel.
				if (!eoi) {
					for (int c = 0; c < numComponents; c++) {
						if (((rgb & byteBuff) >> shift) == 0) {
							raster.setSample(x, y, c, 0);
						} else {
							raster.setSample(x, y, c, 255);
						}

						byteBuff >>= 1; // shift the next bite to be read
						shift--; // shift the next bite to be read

						if (byteBuff == 0) {
							byteBuff = 128;
							shift = 7;
							byteInd++;
							if (byteInd < data.length) {
								rgb = toUnsigned(data[byteInd]);
							} else {
								// We're out of data
								eoi = true;
							}
						}
					}
				} else {
					throw new PdfException("Unexpected end of image."); //$NON-NLS-1$
				}
			}

			/*
			 * Skip to next byte. We want raw data, so each row should start on a byte boundary
			 */
			if (byteBuff != 128) {
				byteBuff = 128;
				shift = 7;
				byteInd++;

				if (byteInd < data.length) {
					rgb = toUnsigned(data[byteInd]);
				} else {
					eoi = true;
				}
			}
		}
	}

	/**
	 * Stores 0 or 1 per sample, in line, component, x order. The end-of-data test is made once per
	 * component plane of a line.
	 */
	private int[][] unpackBilevelSamples(byte[] data, int numComponents, int h, int w) throws PdfException {
		int[][] rgbBits = new int[numComponents * h][w];

		// track the current location in the data array
		int byteInd = 0;

		// flag set when we have hit the end of the data array
		boolean eoi = false;

		// mask of the next bit to be read from the current byte
		// starts at the high bit, 128
		int byteBuff = 128;

		int rgb = toUnsigned(data[byteInd]);

		// shift the byteBuff to the next bit to be read
		int shift = 7;

		for (int y = 0; y < h; y++) {
			for (int c = 0; c < numComponents; c++) {
				if (!eoi) {
					int rc = y * numComponents + c;
					for (int x = 0; x < w; x++) {
						rgbBits[rc][x] = (rgb & byteBuff) >> shift;
						byteBuff >>= 1; // shift the next bite to be read
						shift--; // shift the next bite to be read

						if (byteBuff == 0) {
							byteBuff = 128;
							shift = 7;
							byteInd++;
							if (byteInd < data.length) {
								rgb = toUnsigned(data[byteInd]);
							} else {
								// We're out of data
								eoi = true;
							}
						}
					}
				} else {
					throw new PdfException("Unexpected end of image."); //$NON-NLS-1$
				}
			}

			/*
			 * Skip to next byte. We want raw data, so each row should start on a byte boundary
			 */
			if (byteBuff != 128) {
				byteBuff = 128;
				shift = 7;
				byteInd++;

				if (byteInd < data.length) {
					rgb = toUnsigned(data[byteInd]);
				} else {
					eoi = true;
				}
			}
		}

		return rgbBits;
	}

	/**
	 * Widens a byte without sign extension, so (byte) 0xFF becomes 255 and not -1.
	 */
	protected int toUnsigned(byte b) {
		return 0xFF & b;
	}

	/**
	 * Returns null when there is no Decode array. Otherwise every entry is read as a double, in
	 * order.
	 */
	protected double[] readDecodeArray(PdfArray decode) throws PdfException {
		double decodeArray[] = null;

		if (decode != null) {
			decodeArray = new double[decode.size()];
			for (int i = 0; i < (decode.size()); i++) {
				decodeArray[i] = GeometryUtil.toDouble(decode.get(i));
			}
		}
		return decodeArray;
	}

	/**
	 * Maps the samples of the first bands linearly onto their Decode range: at most numComponents
	 * bands, and no more than the Decode array covers. Without a Decode array the raster is
	 * returned unchanged; otherwise a changed copy is returned.
	 */
	protected Raster applyDecodeArray(Raster raster, double[] decode, int numComponents, int bitsPerComponent) {
		if (decode == null) {
			return raster;
		}
		int bands = Math.min(Math.min(raster.getNumBands(), numComponents), decode.length / 2);
		int max = (1 << bitsPerComponent) - 1;
		WritableRaster out = raster.createCompatibleWritableRaster();
		out.setRect(raster);
		for (int y = 0; y < out.getHeight(); y++) {
			for (int x = 0; x < out.getWidth(); x++) {
				for (int b = 0; b < bands; b++) {
					double v = decode[2 * b] + out.getSample(x, y, b) * (decode[2 * b + 1] - decode[2 * b]) / max;
					out.setSample(x, y, b, Math.max(0, Math.min(max, (int) Math.round(v * max))));
				}
			}
		}
		return out;
	}

	public void drawTo(GraphicsTarget graphicsTarget, AffineTransform imageToSpace) {
		graphicsTarget.drawImage(toImage(), imageToSpace);
	}

	/**
	 * Get the OCG that controls this image, or null if none.
	 */
	public OptionalContent getOptionalContent() {
		return optionalContent;
	}

	/**
	 * Set optional content controling this image or null for none.
	 */
	public void setOptionalContent(OptionalContent oc) {
		optionalContent = oc;
	}

	/**
	 * Check to see if this image is visible. We consider the image visible if it's optional content is visible,
	 * or if it has no optional content.
	 */
	public boolean isVisible() {
		// An image with no optional content is always visible.
		if (optionalContent != null && !optionalContent.isOn())
			return false;
		else
			return true;
	}
}
