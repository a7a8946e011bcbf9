/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder, from the JPEG codec of JDK 6 that later
 * JDKs removed. Own code over javax.imageio; only the members this project calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes one JPEG stream, as a raw raster (no colour conversion) or as an image.
 */
public class JPEGImageDecoder {
	private InputStream in;
	private byte[] data;
	private JPEGDecodeParam param;

	JPEGImageDecoder(InputStream in) {
		this.in = in;
	}

	/**
	 * The samples as stored: YCbCr or YCCK data is not converted.
	 */
	public Raster decodeAsRaster() throws IOException {
		ImageReader reader = createReader();
		try {
			return reader.readRaster(0, null);
		} finally {
			reader.dispose();
		}
	}

	public BufferedImage decodeAsBufferedImage() throws IOException {
		ImageReader reader = createReader();
		try {
			return reader.read(0);
		} finally {
			reader.dispose();
		}
	}

	/**
	 * The marker segments of the stream, read after a decode.
	 */
	public JPEGDecodeParam getJPEGDecodeParam() {
		if (param == null) {
			param = new JPEGDecodeParam();
			if (data != null) {
				readMarkers();
			}
		}
		return param;
	}

	private ImageReader createReader() throws IOException {
		if (data == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			data = bytes.toByteArray();
		}
		Iterator readers = ImageIO.getImageReadersByFormatName("jpeg"); //$NON-NLS-1$
		if (!readers.hasNext()) {
			throw new IOException("No JPEG reader."); //$NON-NLS-1$
		}
		ImageReader reader = (ImageReader) readers.next();
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		reader.setInput(iis, true, true);
		return reader;
	}

	/**
	 * Walks the segments from SOI to the first SOS and keeps the APPn ones.
	 */
	private void readMarkers() {
		int pos = 2;
		while (pos + 4 <= data.length && (data[pos] & 0xff) == 0xff) {
			int marker = data[pos + 1] & 0xff;
			if (marker == 0xff) {
				pos++;
				continue;
			}
			if (marker == 0xda || marker == 0xd9) {
				break;
			}
			int len = ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
			if (len < 2 || pos + 2 + len > data.length) {
				break;
			}
			if (marker >= 0xe0 && marker <= 0xef) {
				byte[] seg = new byte[len - 2];
				System.arraycopy(data, pos + 4, seg, 0, seg.length);
				param.addMarker(marker, seg);
			}
			pos += 2 + len;
		}
	}
}
