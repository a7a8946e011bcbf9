/*
 * Decodes the data of a PDF image stream filtered with DCTDecode or DCT into a BufferedImage,
 * resizing it when asked. The constructor reads Width, Height, BitsPerComponent and Decode from
 * the stream dictionary and works out the output size from an optional resize listener. decode
 * runs decodeJpeg, which decodes the raw raster through the JPEGCodec and picks a conversion path
 * from the Adobe APP14 marker, the given color space and the band count. The result is then
 * resampled or copied to ARGB, the listener is told of the final image, and toImage passes the
 * output size to the inherited getScaledImage.
 */
package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.image.ImageScaler;
import com.solvalio.pdf.image.PixelPacker;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.color.CmykColorSpace;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.GrayColorSpace;
import com.solvalio.render.color.RasterConverter;
import com.solvalio.render.color.RgbColorSpace;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JpegDecoder extends ImageFilter {
	
	private int width;
	private int height;
	private int outputHeight;
	private int outputWidth;
	private int bitsPerComponent;
	private double[] decodeArray;
	private ColorSpace colorSpace;
	private PdfStream streamDict;
	private ResizeListener resizeListener;
	private String filterName;
	
	/**
	 * Throws PdfException unless the stream has a DCTDecode or DCT filter. With a listener, each
	 * output dimension is the larger of the stream's and the listener's: a 100x80 stream with a
	 * 200x50 listener gives 200x80.
	 */
	public JpegDecoder(PdfStream streamDict, ColorSpace colorSpace, ResizeListener listener) throws PdfException {
		if (streamDict.hasFilter("DCTDecode")) {
			filterName = "DCTDecode";
		} else if (streamDict.hasFilter("DCT")) {
			filterName = "DCT";
		} else {
			throw new PdfException("Invalid JPEG filter.");
		}
		
		width = GeometryUtil.toInt(streamDict.get("Width"));
		height = GeometryUtil.toInt(streamDict.get("Height"));
		bitsPerComponent = GeometryUtil.toInt(streamDict.get("BitsPerComponent"));
		
		outputWidth = width;
		outputHeight = height;
		
		this.streamDict = streamDict;
		resizeListener = listener;
		if (resizeListener != null) {
			outputWidth = Math.max(width, resizeListener.getWidth());
			outputHeight = Math.max(height, resizeListener.getHeight());
		}
		
		this.colorSpace = colorSpace;
		
		decodeArray = readDecodeArray((PdfArray) streamDict.get("Decode"));
	}

	private BufferedImage decodeJpeg() throws PdfException {
		
		// The stream bytes are decoded again on every call, with no cached result kept between
		// calls.
		InputStream jpegStream = new ByteArrayInputStream(streamDict.getData());		
		JPEGImageDecoder jpegDecoder = JPEGCodec.createJPEGDecoder(jpegStream);
			
		try {
			Raster jpegRaster = jpegDecoder.decodeAsRaster();
		
			JPEGDecodeParam decodeParam = jpegDecoder.getJPEGDecodeParam();
			// APP14 is the marker JPEG writers use for the Adobe segment that records the color
			// transform.
			byte[][] markerData = decodeParam.getMarkerData(0xee); // Adobe marker
			// The Adobe segment payload is 12 bytes starting with "Adobe"; its last byte, index
			// 11, holds the transform code that decodeWithMarker reads.
			if (markerData != null && markerData[0] != null && new String(markerData[0]).toLowerCase().startsWith("adobe") && markerData[0].length == 12) {			
				return decodeWithMarker(jpegRaster, markerData);
			} else if (colorSpace instanceof CmykColorSpace && jpegRaster.getNumBands() == 4) {
				return decodeCmykRaster(jpegRaster, bitsPerComponent, decodeArray);
			} else if (colorSpace instanceof RgbColorSpace && jpegRaster.getNumBands() == 3) {
				// The stream is decoded a second time as a BufferedImage so the codec applies its
				// own color conversion; the raster from the first pass is dropped, and the decode
				// array and bit depth are not used on this path.
				InputStream ins = new ByteArrayInputStream(streamDict.getData());
				jpegDecoder = JPEGCodec.createJPEGDecoder(ins);
				return jpegDecoder.decodeAsBufferedImage();
			} else if (colorSpace instanceof GrayColorSpace && jpegRaster.getNumBands() == 1) {
				return decodeGrayRaster(jpegRaster, bitsPerComponent, decodeArray);
			} else if (colorSpace.getNumComponents() == jpegRaster.getNumBands()) {
				if (jpegRaster.getNumBands() == 3) {
					Object parms = streamDict.get("DecodeParms"); // ColorTransform is a DCTDecode parameter
					// ColorTransform defaults to 1 when DecodeParms is not a dictionary or has no
					// such key, so three-band data is then treated as YCbCr.
					int colorTransform = GeometryUtil.toInt(parms instanceof PdfDictionary ? ((PdfDictionary) parms).get("ColorTransform") : null, 1);
					if (colorTransform == 1) {
						jpegRaster = convertYccInPlace(jpegRaster);
					}
				}
				return RasterImages.create(jpegRaster, bitsPerComponent, decodeArray, colorSpace);
			} else if (jpegRaster.getNumBands() == 1) {
				return decodeGrayRaster(jpegRaster, bitsPerComponent, decodeArray);
			} else if (jpegRaster.getNumBands() == 3) {
				InputStream ins = new ByteArrayInputStream(streamDict.getData());
				jpegDecoder = JPEGCodec.createJPEGDecoder(ins);
				return jpegDecoder.decodeAsBufferedImage();
			} else if (jpegRaster.getNumBands() == 4) {
				return decodeCmykRaster(jpegRaster, bitsPerComponent, decodeArray);
			} else {
				throw new PdfException("Unable to decode JPEG image.");
			}
		} catch (IOException e) {
			throw new PdfException("Error reading JPEG Image.");
		}
	}
	
	/**
	 * Transform code 0 means the samples are stored untransformed, so the path is chosen by band
	 * count; 1 means YCbCr, 2 means YCCK, and any other value keeps the given color space.
	 */
	private BufferedImage decodeWithMarker(Raster jpegRaster, byte[][] markerData) throws PdfException {
		if (markerData[0][11] == 0) {
			if (jpegRaster.getNumBands() == colorSpace.getNumComponents()) {
				return RasterImages.create(jpegRaster, bitsPerComponent, decodeArray, colorSpace);
			}	else if (jpegRaster.getNumBands() == 1) {
				return decodeGrayRaster(jpegRaster, bitsPerComponent, decodeArray);
			} else if (jpegRaster.getNumBands() == 3) {
				return decodeRgbRaster(jpegRaster, bitsPerComponent, decodeArray);
			} else if (jpegRaster.getNumBands() == 4) {
				return decodeCmykRaster(jpegRaster, bitsPerComponent, decodeArray);
			} else {
				throw new PdfException("Unable to decode JPEG image.");
			}
		} else if (markerData[0][11] == 1) {
			// YCbCr.  Convert to RGB.
			return convertYccToRgb(jpegRaster);
		} else if (markerData[0][11] == 2) {
			// YCCK.  Convert the raster and treat it as CMYK.
			jpegRaster = RasterConverter.convert(jpegRaster);
			return RasterImages.create(jpegRaster, bitsPerComponent, decodeArray, CmykColorSpace.getInstance());
		} else {
			return RasterImages.create(jpegRaster, bitsPerComponent, decodeArray, colorSpace);
		}
	}
	

   /**
    * A four-band raster marked as YCbCr is handled as YCCK: it is converted and then treated as
    * CMYK.
    */
   private BufferedImage convertYccToRgb(Raster jpegRaster) throws PdfException {
		if (jpegRaster.getNumBands() == 4) {
			jpegRaster = RasterConverter.convert(jpegRaster);
			return decodeCmykRaster(jpegRaster, bitsPerComponent, decodeArray);
		}
		
		int[] pixelIn = new int[3];
		int R,G,B, Cr, Cb, Y;
		
		// TYPE_INT_RGB stores each pixel as one packed 0xRRGGBB int, so the loop writes straight
		// into its data array.
		BufferedImage destImage = new BufferedImage(jpegRaster.getWidth(), jpegRaster.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		int[] destPixels = ((DataBufferInt) destImage.getRaster().getDataBuffer()).getData();
		
		for (int y = 0; y < jpegRaster.getHeight(); y++) {
			int destRowOffset = (y * jpegRaster.getWidth());
			for (int x = 0; x < jpegRaster.getWidth(); x++) {
				jpegRaster.getPixel(x, y, pixelIn);
				Y = pixelIn[0];
				Cb = pixelIn[1];
				Cr = pixelIn[2];
				
				// Each result is clamped to 0..255, then truncated. For example, Y=100, Cb=128,
				// Cr=200 gives R=198.7, stored as 198; G=49.7, stored as 49; and B=100.
				R = (int) Math.max(0, Math.min(255, Y + 1.371*(Cr-128)));
				G = (int) Math.max(0, Math.min(255, Y - 0.698*(Cr-128) - 0.336*(Cb-128)));
				B = (int) Math.max(0, Math.min(255, Y + 1.732*(Cb-128)));
				
				destPixels[destRowOffset + x] = (R << 16) | (G << 8) | (B);
			}
		}
		
		return destImage;
	}

	/**
	 * Shrinks only when both requested dimensions are below the stream's. Example: a 100x80 stream
	 * with a 200x160 listener, asked for 150x120, is enlarged to min(200,150) by min(160,120),
	 * which is 150x120.
	 */
	protected BufferedImage decode(int width, int height) throws PdfException {		
		BufferedImage jpegImage = decodeJpeg();
		if (width < this.width && height < this.height) {
			jpegImage = resample(jpegImage, width, height, resizeListener != null);
		} else if (resizeListener != null) {
			if (outputWidth > this.width && outputHeight > this.height) {
				jpegImage = resample(jpegImage, Math.min(outputWidth, width), Math.min(outputHeight, height), true);
			} else {
				// Copies the image into ARGB so the listener receives that type on this branch
				// too, as it does from resample with useARGB set.
				BufferedImage img = new BufferedImage(jpegImage.getWidth(), jpegImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
				img.createGraphics().drawImage(jpegImage, 0, 0, null);
				jpegImage = img;
			}
		}
		
		if (resizeListener != null) {
			resizeListener.onResize(jpegImage);
		}
		
		return jpegImage;
	}

	/**
	 * Shrinking a TYPE_INT_RGB image takes the packed-pixel path through ImageScaler. Both paths
	 * take the stream's Width and Height as the source size, so they rely on the decoded image
	 * having those dimensions.
	 */
	private BufferedImage resample(BufferedImage jpegImage, int width, int height, boolean useARGB) throws PdfException {
		if (width < this.width && height < this.height && 
				jpegImage.getType() == BufferedImage.TYPE_INT_RGB) {
			int[] pixels = ((DataBufferInt) jpegImage.getRaster().getDataBuffer()).getData();
			int[] scaledPixels = PixelPacker.pack(pixels, this.width, this.height, 8);
			return ImageScaler.scale(scaledPixels, this.width, this.height, width, height, useARGB);		
		}

		BufferedImage scaledImg;
		if (useARGB) {
			scaledImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		} else {
			// Keeping the source's color model gives a destination that AffineTransformOp can
			// write into without a color conversion.
			ColorModel cm = jpegImage.getColorModel();
			scaledImg = new BufferedImage(cm, cm.createCompatibleWritableRaster
					(width, height), cm.isAlphaPremultiplied(), null);
		}
		
		// Scale factors are target size over stream size: 100 wide to 50 gives 0.5.
		double scaleX = (double) width / this.width;
		double scaleY = (double) height / this.height;

		AffineTransformOp atop = new AffineTransformOp(
				AffineTransform.getScaleInstance(scaleX, scaleY),
				AffineTransformOp.TYPE_BILINEAR);
		atop.filter(jpegImage, scaledImg);
		
		return scaledImg;
	}

	public synchronized BufferedImage toImage() {
		// Asks for the output size worked out in the constructor, not the stream's own Width and
		// Height.
		return getScaledImage(outputWidth, outputHeight);
	}
	
	public int getHeight() {
		return outputHeight;
	}
	
	public int getWidth() {
		return outputWidth;
	}
	
	private BufferedImage decodeGrayRaster(Raster jpegRaster, int bitsPerComponent, double[] decode) {
		jpegRaster = applyDecodeArray(jpegRaster, decode, 4, bitsPerComponent);
		BufferedImage jpegImage = new BufferedImage(jpegRaster.getWidth(), jpegRaster.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		// setData copies the raster's bands into the image's raster, so the raster must have the
		// one band a gray image holds.
		jpegImage.setData(jpegRaster);
		return jpegImage;
	}
	
	
	private BufferedImage decodeRgbRaster(Raster jpegRaster, int bitsPerComponent, double[] decode) {
		jpegRaster = applyDecodeArray(jpegRaster, decode, 4, bitsPerComponent);
		BufferedImage jpegImage = new BufferedImage(jpegRaster.getWidth(), jpegRaster.getHeight(), BufferedImage.TYPE_INT_RGB);
		// The raster must have the image's three bands, red, green and blue, for setData to fill
		// it.
		jpegImage.setData(jpegRaster);
		return jpegImage;
	}

	private BufferedImage decodeCmykRaster(Raster jpegRaster, int bitsPerComponent, double[] decode) {
		jpegRaster = applyDecodeArray(jpegRaster, decode, 4, bitsPerComponent);
		BufferedImage jpegImage = new BufferedImage(jpegRaster.getWidth(), jpegRaster.getHeight(), BufferedImage.TYPE_INT_RGB);
		WritableRaster jpegDstRaster = jpegImage.getRaster();
		ICC_ColorSpace iccCS = CmykColorSpace.getInstance().getIccColorSpace();
		
		// small images or a missing ICC profile: convert pixel by pixel
		if (jpegRaster.getWidth() * jpegRaster.getHeight() <= 4000 || iccCS == null) {
			CmykColorSpace cmykCS = CmykColorSpace.getInstance();
			int rowWidth = jpegRaster.getWidth();
			int rowHeight = jpegRaster.getHeight();
			float[] components = new float[jpegRaster.getNumBands()];
			
			for (int i = 0; i < rowHeight; i++) {
				for (int j = 0; j < rowWidth; j++) {
					jpegRaster.getPixel(j, i, components);
					
					// toColor is given components in 0..1, so the 8-bit samples are divided by
					// 255; for example, 255 becomes 1.0.
					components[0] = components[0] / 255;
					components[1] = components[1] / 255;
					components[2] = components[2] / 255;
					components[3] = components[3] / 255;
					
					jpegImage.setRGB(j, i, cmykCS.toColor(components).getRGB());
				}
			}
			return jpegImage;			
		} 
		
		// Converts the whole raster at once from the CMYK ICC space to the destination image's RGB
		// color space.
		ColorConvertOp op = new ColorConvertOp(iccCS, jpegImage.getColorModel().getColorSpace(), null);
		op.filter(jpegRaster, jpegDstRaster);
		
		return jpegImage;
	}
	
	/**
	 * Uses the same formula as convertYccToRgb but keeps three separate bands instead of packing
	 * pixels. It writes back into the source when that raster is writable, and into a new
	 * compatible raster otherwise.
	 */
	private WritableRaster convertYccInPlace(Raster jpegRaster) {
		WritableRaster converted;
		if (jpegRaster instanceof WritableRaster) {
			converted = (WritableRaster) jpegRaster;
		} else {
			converted = jpegRaster.createCompatibleWritableRaster();
		}
		
		int[] pixelIn = new int[3];
		int[] pixelOut = new int[3];
		int Y, Cb, Cr, R, G, B;
		for (int y = 0; y < jpegRaster.getHeight(); y++) {
			for (int x = 0; x < jpegRaster.getWidth(); x++) {
				jpegRaster.getPixel(x, y, pixelIn);
				
				Y = pixelIn[0];
				Cb = pixelIn[1];
				Cr = pixelIn[2];
				
				R = (int) Math.max(0, Math.min(255, Y + 1.371*(Cr-128)));
				G = (int) Math.max(0, Math.min(255, Y - 0.698*(Cr-128) - 0.336*(Cb-128)));
				B = (int) Math.max(0, Math.min(255, Y + 1.732*(Cb-128)));
				
				pixelOut[0] = R;
				pixelOut[1] = G;
				pixelOut[2] = B;
				
				converted.setPixel(x, y, pixelOut);
			}
		}
		
		return converted;
	}
}
