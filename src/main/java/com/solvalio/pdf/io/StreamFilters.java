/*
 * Turns encoded stream bytes into decoded bytes by walking the stream dictionary's filter names in
 * order, pairing each with the decode parameters at the same index and feeding one decoder's
 * output into the next. Flate and LZW output then pass through predict, which undoes TIFF or PNG
 * row prediction. Every decoder is a static method over whole byte arrays, so no state is shared
 * between calls. flateEncode is the only encoder and produces zlib data that the Flate path of
 * decode reads back.
 */
package com.solvalio.pdf.io;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Decoding of stream data by its /Filter and /DecodeParms, and Flate encoding.
 */
public class StreamFilters {

	/**
	 * Undoes the stream's filters in order. An image-only filter (DCT, JPX, JBIG2) ends the chain
	 * and the data is returned as it is at that point; CCITTFax data is decoded to 1-bit samples.
	 */
	public static byte[] decode(byte[] raw, PdfDictionary dict) throws PdfException {
		// No filter means the bytes are already plain, and the same array is returned.
		PdfObject filter = dict.get("Filter"); //$NON-NLS-1$
		if (filter == null)
			return raw;
		PdfObject parms = dict.get("DecodeParms"); //$NON-NLS-1$
		int count = filter instanceof PdfArray ? ((PdfArray)filter).size() : 1;
		byte[] data = raw;
		for (int i = 0; i < count; i++) {
			PdfObject f = filter instanceof PdfArray ? ((PdfArray)filter).get(i) : filter;
			// A parameter array shorter than the filter array yields null past its end, and a
			// non-dictionary entry counts as no parameters, so those filters use their defaults.
			PdfObject p = parms instanceof PdfArray ? ((PdfArray)parms).get(i) : parms;
			PdfDictionary dp = p instanceof PdfDictionary ? (PdfDictionary)p : null;
			String name = f instanceof PdfName ? ((PdfName)f).getName() : String.valueOf(f);
			if (name.equals("FlateDecode") || name.equals("Fl")) //$NON-NLS-1$ //$NON-NLS-2$
				data = predict(inflate(data), dp);
			else if (name.equals("LZWDecode") || name.equals("LZW")) //$NON-NLS-1$ //$NON-NLS-2$
				data = predict(lzw(data, param(dp, "EarlyChange", 1)), dp); //$NON-NLS-1$
			else if (name.equals("ASCIIHexDecode") || name.equals("AHx")) //$NON-NLS-1$ //$NON-NLS-2$
				data = asciiHex(data);
			else if (name.equals("ASCII85Decode") || name.equals("A85")) //$NON-NLS-1$ //$NON-NLS-2$
				data = ascii85(data);
			else if (name.equals("RunLengthDecode") || name.equals("RL")) //$NON-NLS-1$ //$NON-NLS-2$
				data = runLength(data);
			else if (name.equals("CCITTFaxDecode") || name.equals("CCF")) //$NON-NLS-1$ //$NON-NLS-2$
				data = ccittFax(data, dp, dict);
			else if (name.equals("DCTDecode") || name.equals("DCT") || name.equals("JPXDecode") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					|| name.equals("JBIG2Decode")) //$NON-NLS-1$
				return data;
			else if (!name.equals("Crypt")) //$NON-NLS-1$
				throw new PdfException(new StringBuffer("Unknown filter: ").append(name).toString()); //$NON-NLS-1$
		}
		return data;
	}

	/**
	 * Flate (zlib) compresses data, as FlateDecode expects.
	 */
	public static byte[] flateEncode(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
		byte[] buf = new byte[8192];
		// Each call yields up to 8192 bytes; looping until finished also collects the trailer.
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Inflates the deflate data after the zlib header, without checking the trailing checksum,
	 * so that a bad checksum or a truncated stream gives what was inflated so far.
	 */
	private static byte[] inflate(byte[] data) {
		int start = 0;
		// A zlib header has method 8 in the low nibble of the first byte, and both bytes read as a
		// big-endian number divisible by 31: 0x78 0x9C is 30876 = 31 x 996. Data failing this
		// check is inflated as raw deflate from byte 0.
		if (data.length >= 2 && (data[0] & 0x0F) == 8 && ((data[0] & 0xFF) << 8 | data[1] & 0xFF) % 31 == 0)
			start = Math.min((data[1] & 0x20) != 0 ? 6 : 2, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		if (!inflate(data, start, out, 8192)) {
			// corrupt data: inflate again a byte a call, so as to keep all that came before it
			out.reset();
			inflate(data, start, out, 1);
		}
		return out.toByteArray();
	}

	/**
	 * False when the data is corrupt, with what was inflated before it in out.
	 */
	private static boolean inflate(byte[] data, int start, ByteArrayOutputStream out, int step) {
		// Raw mode, since the header was skipped by hand; the Adler-32 trailer is then never
		// checked.
		Inflater inflater = new Inflater(true);
		inflater.setInput(data, start, data.length - start);
		byte[] buf = new byte[step];
		try {
			while (!inflater.finished()) {
				long read = inflater.getBytesRead();
				int n = inflater.inflate(buf);
				// No output and no input consumed means the inflater can make no progress, as with
				// truncated data or a request for a preset dictionary.
				if (n == 0 && inflater.getBytesRead() == read)
					break; // truncated: no more input
				out.write(buf, 0, n);
			}
			return true;
		} catch (DataFormatException e) {
			return false;
		} finally {
			inflater.end();
		}
	}

	/**
	 * LZW with 9 to 12 bit codes; earlyChange 1 widens the codes one code early.
	 */
	private static byte[] lzw(byte[] data, int earlyChange) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		// Codes 0-255 are the single bytes; 256 clears the table and 257 ends the data, so new
		// entries start at 258.
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++)
			table[i] = new byte[] {(byte)i};
		int next = 258, width = 9, acc = 0, bits = 0, pos = 0;
		byte[] prev = null;
		while (true) {
			while (bits < width && pos < data.length) {
				// Bits collect MSB first; older bits shift out of the int's top harmlessly, since
				// at most width + 7 low bits are ever needed.
				acc = acc << 8 | data[pos++] & 0xFF;
				bits += 8;
			}
			if (bits < width)
				break;
			bits -= width;
			// Takes the top width bits of those still pending.
			int code = acc >> bits & (1 << width) - 1;
			if (code == 256) {
				// A clear code restarts 9-bit codes, and prev is reset so the next code adds no
				// entry.
				next = 258;
				width = 9;
				prev = null;
				continue;
			}
			if (code == 257)
				break;
			byte[] entry;
			if (code < next && table[code] != null)
				entry = table[code];
			else if (code == next && prev != null)
				entry = append(prev, prev[0]);
			else
				break; // a code not yet defined: the data is corrupt
			out.write(entry, 0, entry.length);
			// Entries stop at 4096, after which codes stay 12 bits wide and no new strings are
			// added.
			if (prev != null && next < 4096)
				table[next++] = append(prev, entry[0]);
			prev = entry;
			// Codes widen when next + earlyChange reaches 512, 1024 or 2048: with earlyChange 1
			// the width becomes 10 once next is 511, one entry earlier than with 0.
			int limit = next + earlyChange;
			width = limit >= 2048 ? 12 : limit >= 1024 ? 11 : limit >= 512 ? 10 : 9;
		}
		return out.toByteArray();
	}

	private static byte[] append(byte[] b, byte last) {
		byte[] r = new byte[b.length + 1];
		System.arraycopy(b, 0, r, 0, b.length);
		r[b.length] = last;
		return r;
	}

	/**
	 * A missing or non-numeric entry, or null parameters, give def.
	 */
	private static int param(PdfDictionary parms, String key, int def) throws PdfException {
		PdfObject o = parms == null ? null : parms.get(key);
		return o instanceof PdfNumber ? o.intValue() : def;
	}

	/**
	 * Undoes the TIFF (2) or PNG (10-15) predictor of the decode parameters.
	 */
	private static byte[] predict(byte[] data, PdfDictionary parms) throws PdfException {
		int predictor = param(parms, "Predictor", 1); //$NON-NLS-1$
		// Predictor 1, a missing predictor, or 3 to 9 leave the data as it is.
		if (predictor != 2 && predictor < 10)
			return data;
		int colors = param(parms, "Colors", 1); //$NON-NLS-1$
		int bpc = param(parms, "BitsPerComponent", 8); //$NON-NLS-1$
		int columns = param(parms, "Columns", 1); //$NON-NLS-1$
		if (colors < 1 || bpc < 1 || bpc > 16 || columns < 1)
			throw new PdfException(new StringBuffer("Bad predictor parameters: ").append(parms).toString()); //$NON-NLS-1$
		// Bytes per row, rounded up: 3 colours of 8 bits over 100 columns give 300; 1 colour of 1
		// bit over 10 columns gives 2.
		int rowLen = (colors * bpc * columns + 7) / 8;
		if (predictor == 2)
			return tiff(data, colors, bpc, columns, rowLen);
		// Bytes per whole pixel, at least 1, which is the distance to the left neighbour for the
		// PNG filters.
		int bpp = (colors * bpc + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		// The row above the first counts as all zeros.
		byte[] prior = new byte[rowLen];
		byte[] row = new byte[rowLen];
		// Each PNG row is one filter-type byte and rowLen data bytes; a short final row is decoded
		// for the bytes it has.
		for (int pos = 0; pos < data.length; pos += rowLen + 1) {
			// Type 0 and unknown types leave the row as stored.
			int type = data[pos];
			int n = Math.min(rowLen, data.length - pos - 1);
			System.arraycopy(data, pos + 1, row, 0, n);
			for (int i = 0; i < n; i++) {
				int left = i >= bpp ? row[i - bpp] & 0xFF : 0;
				int up = prior[i] & 0xFF;
				switch (type) {
				case 1:
					// Byte addition wraps modulo 256, as the PNG filters need.
					row[i] += left;
					break;
				case 2:
					row[i] += up;
					break;
				case 3:
					row[i] += (left + up) / 2;
					break;
				case 4:
					int upLeft = i >= bpp ? prior[i - bpp] & 0xFF : 0;
					// Paeth: the neighbour nearest left + up - upLeft wins, ties going to left
					// then up; with left 10, up 20, upLeft 5, p is 25 and up (distance 5) is
					// chosen.
					int p = left + up - upLeft;
					int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
					row[i] += pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
					break;
				}
			}
			out.write(row, 0, n);
			// Swapping makes the decoded row the next prior without allocating; the old prior is
			// overwritten by the next arraycopy.
			byte[] t = prior;
			prior = row;
			row = t;
		}
		return out.toByteArray();
	}

	/**
	 * Adds to each sample the same component of the sample before it in the row.
	 */
	private static byte[] tiff(byte[] data, int colors, int bpc, int columns, int rowLen) {
		// Works on a copy, so the caller's array is left unchanged.
		byte[] b = data.clone();
		int mask = (1 << bpc) - 1;
		for (int row = 0; row < b.length; row += rowLen) {
			int end = Math.min(row + rowLen, b.length);
			// Each 8-bit sample adds the byte one pixel (colors bytes) before it, starting at the
			// row's second pixel.
			if (bpc == 8) {
				for (int i = row + colors; i < end; i++)
					b[i] += b[i - colors];
				continue;
			}
			// Bit offset of the row's last full sample, limited to the bytes present: 1 colour, 4
			// bits, 4 columns at row 0 give 12, so samples at bits 4, 8 and 12 change and the
			// first is kept.
			long last = Math.min(row * 8L + colors * bpc * columns, end * 8L) - bpc;
			for (long bit = row * 8L + colors * bpc; bit <= last; bit += bpc)
				setBits(b, bit, bpc, getBits(b, bit, bpc) + getBits(b, bit - colors * bpc, bpc) & mask);
		}
		return b;
	}

	/**
	 * Reads count bits MSB first from the given bit offset.
	 */
	private static int getBits(byte[] b, long bit, int count) {
		int v = 0;
		for (int i = 0; i < count; i++, bit++)
			v = v << 1 | b[(int)(bit >> 3)] >> 7 - (int)(bit & 7) & 1;
		return v;
	}

	/**
	 * Writes the low count bits of v MSB first, leaving the other bits of each touched byte alone.
	 */
	private static void setBits(byte[] b, long bit, int count, int v) {
		for (int i = count - 1; i >= 0; i--, bit++) {
			int m = 0x80 >> (int)(bit & 7);
			b[(int)(bit >> 3)] = (byte)((v >> i & 1) != 0 ? b[(int)(bit >> 3)] | m : b[(int)(bit >> 3)] & ~m);
		}
	}

	/**
	 * CCITT Group 3 (K 0 one-dimensional, K above 0 mixed) or Group 4 (K below 0) data, read by
	 * the JDK's TIFF reader from a one-strip TIFF made of the parameters (Columns, Rows or else
	 * the image's Height, EncodedByteAlign, EndOfLine). Gives 1-bit samples, each row padded to
	 * a byte, with 0 black unless BlackIs1 is true.
	 */
	private static byte[] ccittFax(byte[] data, PdfDictionary parms, PdfDictionary dict) throws PdfException {
		int k = param(parms, "K", 0); //$NON-NLS-1$
		int columns = param(parms, "Columns", 1728); //$NON-NLS-1$
		int rows = param(parms, "Rows", 0); //$NON-NLS-1$
		if (rows <= 0 && dict.get("Height") instanceof PdfNumber) //$NON-NLS-1$
			rows = dict.get("Height").intValue(); //$NON-NLS-1$
		boolean byteAlign = flag(parms, "EncodedByteAlign"); //$NON-NLS-1$
		// TIFF compression 2 is one-dimensional coding with byte-aligned rows and no EOL codes;
		// 3 needs the data to start with an EOL (eleven 0 bits and a 1, maybe after fill bits).
		boolean eol = data.length > 1 && data[0] == 0 && ((data[1] & 0xF0) == 0x10 || data[1] == 1);
		// K below 0 is Group 4 (TIFF 4); K 0 with aligned rows and no leading EOL is TIFF 2;
		// everything else is read as TIFF 3.
		int compression = k < 0 ? 4 : k == 0 && byteAlign && !eol ? 2 : 3;
		// tag, type (3 SHORT, 4 LONG), value
		int[][] tags = { { 256, 4, columns }, { 257, 4, rows }, { 258, 3, 1 }, { 259, 3, compression },
				{ 262, 3, 0 }, { 273, 4, 8 }, { 277, 3, 1 }, { 278, 4, rows }, { 279, 4, data.length },
				{ k < 0 ? 293 : 292, 4, (k > 0 ? 1 : 0) | (byteAlign ? 4 : 0) } };
		// The data sits at offset 8 as the single strip, then the IFD: 101 data bytes put the IFD
		// at 110.
		int ifd = 8 + data.length + (data.length & 1); // the IFD starts on a word boundary
		// The IFD takes 2 bytes for the entry count, 12 per entry and 4 for the zero next-IFD
		// offset.
		ByteBuffer tiff = ByteBuffer.allocate(ifd + 6 + 12 * tags.length).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian header with magic 42 and the IFD offset, then the strip; position skips
		// any pad byte.
		tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd).put(data).position(ifd);
		tiff.putShort((short) tags.length);
		// Entries go in ascending tag order, as TIFF needs: width, length, bits per sample,
		// compression, photometric interpretation 0, strip offset 8, samples per pixel, rows per
		// strip, strip byte count, then the T4 or T6 options.
		for (int i = 0; i < tags.length; i++) {
			tiff.putShort((short) tags[i][0]).putShort((short) tags[i][1]).putInt(1);
			// A SHORT sits left-justified in the 4-byte value field, so two zero bytes follow it.
			if (tags[i][1] == 3)
				tiff.putShort((short) tags[i][2]).putShort((short) 0);
			else
				tiff.putInt(tags[i][2]);
		}
		tiff.putInt(0);
		try {
			ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("tiff").next(); //$NON-NLS-1$
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff.array())));
			BufferedImage image = reader.read(0);
			reader.dispose();
			// A 1-bit image's buffer packs 8 pixels a byte, each row padded to a whole byte.
			byte[] bits = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			boolean oneIsBlack = (image.getColorModel().getRGB(1) & 0xFFFFFF) == 0;
			// Inverted only when the reader's sense differs from BlackIs1, so with the default
			// false a 0 bit ends up black.
			if (oneIsBlack != flag(parms, "BlackIs1")) { //$NON-NLS-1$
				for (int i = 0; i < bits.length; i++)
					bits[i] = (byte) ~bits[i];
			}
			return bits;
		} catch (IOException e) {
			throw new PdfException(new StringBuffer("Bad CCITTFaxDecode data: ").append(e.getMessage()).toString()); //$NON-NLS-1$
		}
	}

	private static boolean flag(PdfDictionary parms, String key) throws PdfException {
		PdfObject o = parms == null ? null : parms.get(key);
		// Only a boolean true counts; a missing key, null parameters or any other type read as
		// false.
		return o instanceof PdfBoolean && ((PdfBoolean) o).booleanValue();
	}

	private static boolean isWhite(int c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}

	private static byte[] asciiHex(byte[] data) throws PdfException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 1);
		int high = -1;
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xFF;
			// '>' ends the data; anything after it is ignored.
			if (c == '>')
				break;
			if (isWhite(c))
				continue;
			int d = Character.digit(c, 16);
			if (d < 0)
				throw new PdfException(new StringBuffer("Bad character in ASCIIHexDecode data: ").append((char)c).toString()); //$NON-NLS-1$
			if (high < 0)
				high = d;
			else {
				out.write(high << 4 | d);
				high = -1;
			}
		}
		// An odd final digit is read as if followed by 0: 'A>' gives 0xA0.
		if (high >= 0)
			out.write(high << 4);
		return out.toByteArray();
	}

	private static byte[] ascii85(byte[] data) throws PdfException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		long value = 0;
		int n = 0;
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xFF;
			if (c == '~')
				break;
			if (isWhite(c))
				continue;
			// 'z' means four zero bytes only between groups; mid-group it fails the range check,
			// since 'z' lies above 'u'.
			if (c == 'z' && n == 0) {
				out.write(new byte[4], 0, 4);
				continue;
			}
			if (c < '!' || c > 'u')
				throw new PdfException(new StringBuffer("Bad character in ASCII85Decode data: ").append((char)c).toString()); //$NON-NLS-1$
			// Digits '!' to 'u' are 0 to 84; a long is needed because five digits can exceed 2^32.
			value = value * 85 + c - '!';
			if (++n == 5) {
				// write keeps the low 8 bits, so the four bytes come out big-endian.
				for (int s = 24; s >= 0; s -= 8)
					out.write((int)(value >> s));
				value = 0;
				n = 0;
			}
		}
		// A single leftover digit encodes no whole byte and is dropped; two digits give one byte.
		if (n > 1) {
			// a final partial group is padded with 'u' and gives n - 1 bytes
			for (int k = n; k < 5; k++)
				value = value * 85 + 84;
			for (int k = 0, s = 24; k < n - 1; k++, s -= 8)
				out.write((int)(value >> s));
		}
		return out.toByteArray();
	}

	private static byte[] runLength(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		int i = 0;
		while (i < data.length) {
			int len = data[i++] & 0xFF;
			// 128 ends the data.
			if (len == 128)
				break;
			// 0-127: copy the next len + 1 bytes literally, cut short at the end of the input.
			if (len < 128) {
				int n = Math.min(len + 1, data.length - i);
				out.write(data, i, n);
				i += n;
			} else if (i < data.length) {
				// 129-255: repeat the next byte 257 - len times, 128 copies for 129 down to 2 for
				// 255; a count byte with nothing after it is ignored.
				for (int k = 0; k < 257 - len; k++)
					out.write(data[i]);
				i++;
			}
		}
		return out.toByteArray();
	}
}
