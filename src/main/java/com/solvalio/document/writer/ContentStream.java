/*
 * Collects a page's content operators in a byte buffer as drawing calls arrive: matrices, paths,
 * colours, gradients, clip brackets and optional-content sections. Clips and sections are opened
 * here but closed only in getRawData, which appends the missing EMC and Q to a copy of the buffer.
 * writeTo stores that copy as the stream's data before the normal stream output. Colour and
 * gradient operators name graphics-state and pattern resources obtained from the page passed in.
 */
package com.solvalio.document.writer;

import com.solvalio.core.util.PdfOutput;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A page content stream that drawing appends operators to. A clip is kept inside its own q/Q
 * pair; an open clip or marked-content section is closed where the stream is written.
 */
public class ContentStream extends PdfStream {
	/**
	 * The clip in effect, as last set through the page; null for none.
	 */
	public Area clipArea;

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private boolean clipOpen;
	private int openSections;
	private boolean alphaWritten;

	public void append(String s) {
		for (int i = 0; i < s.length(); i++) {
			// Each char is written as its low byte, so only characters up to 255 come through
			// unchanged.
			buffer.write(s.charAt(i));
		}
	}

	public void write(byte[] b) {
		buffer.write(b, 0, b.length);
	}

	public void writeNumber(float f) {
		append(format(f));
	}

	/**
	 * The six matrix numbers, then the operator (" cm" or " Tm") and a line end.
	 */
	public void writeMatrix(AffineTransform t, String op) {
		append(new StringBuffer(format(t.getScaleX())).append(' ').append(format(t.getShearY())).append(' ')
				.append(format(t.getShearX())).append(' ').append(format(t.getScaleY())).append(' ')
				.append(format(t.getTranslateX())).append(' ').append(format(t.getTranslateY())).append(op)
				.append('\n').toString());
	}

	/**
	 * The path's segments moved by offx/offy, then the painting operator. With the even-odd rule
	 * "f" becomes "f*" and "W n" becomes "W* n".
	 */
	public void writePath(PathIterator it, double offx, double offy, String op) {
		double[] c = new double[6];
		double x = 0;
		double y = 0;
		StringBuffer sb = new StringBuffer();
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_QUADTO) {
				// a quadratic segment is written as the cubic with the same curve
				c[4] = c[2];
				c[5] = c[3];
				// The cubic's control points lie two thirds of the way from each end to the
				// quadratic control point. c[0] and c[1] change last because c[2] and c[3] still
				// need that control point. From (0,0) with control (3,3) and end (6,0), the cubic
				// is (2,2), (4,2), (6,0).
				c[2] = c[4] + 2.0 / 3.0 * (c[0] - c[4]);
				c[3] = c[5] + 2.0 / 3.0 * (c[1] - c[5]);
				c[0] = x + 2.0 / 3.0 * (c[0] - x);
				c[1] = y + 2.0 / 3.0 * (c[1] - y);
				type = PathIterator.SEG_CUBICTO;
			}
			int n = type == PathIterator.SEG_CUBICTO ? 3 : type == PathIterator.SEG_CLOSE ? 0 : 1;
			for (int i = 0; i < n; i++) {
				sb.append(format(c[2 * i] + offx)).append(' ').append(format(c[2 * i + 1] + offy)).append(' ');
			}
			if (n > 0) {
				// The current point is kept without the offset, matching the raw coordinates the
				// quadratic conversion works in.
				x = c[2 * n - 2];
				y = c[2 * n - 1];
			}
			sb.append(type == PathIterator.SEG_MOVETO ? "m\n" : type == PathIterator.SEG_LINETO ? "l\n" //$NON-NLS-1$ //$NON-NLS-2$
					: type == PathIterator.SEG_CUBICTO ? "c\n" : "h\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (it.getWindingRule() == PathIterator.WIND_EVEN_ODD && (op.startsWith("f") || op.startsWith("W"))) { //$NON-NLS-1$ //$NON-NLS-2$
			// Only fill and clip operators take the winding rule; S and others are left as given.
			op = op.substring(0, 1) + "*" + op.substring(1); //$NON-NLS-1$
		}
		sb.append(op).append('\n');
		append(sb.toString());
	}

	public void setFillPaint(Paint p, PdfPage page) throws PdfException {
		writePaint(p, page, "rg", "cs", "scn"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public void setStrokePaint(Paint p, PdfPage page) throws PdfException {
		writePaint(p, page, "RG", "CS", "SCN"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public void setTextPaint(Paint p, PdfPage page) throws PdfException {
		setFillPaint(p, page);
	}

	/**
	 * A colour as RGB, its alpha through a graphics state; a gradient as the page's pattern
	 * resource; any other paint as black.
	 */
	private void writePaint(Paint p, PdfPage page, String rgbOp, String csOp, String patternOp) throws PdfException {
		int alpha = p instanceof Color ? ((Color) p).getAlpha() : 255;
		// every paint sets its alpha once one colour has had any, as a q/Q may have undone it
		if (alpha < 255 || alphaWritten) {
			// A fully opaque colour after a translucent one writes a state with alpha 1, restoring
			// opacity.
			double a = alpha / 255.0;
			append(new StringBuffer("/").append(page.getGroupResourceName(a, a, null)).append(" gs\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			alphaWritten = true;
		}
		if (p instanceof GradientPaint) {
			String name = page.getGradientResource((GradientPaint) p);
			append(new StringBuffer("/Pattern ").append(csOp).append(" /").append(name).append(' ') //$NON-NLS-1$ //$NON-NLS-2$
					.append(patternOp).append('\n').toString());
			return;
		}
		Color c = p instanceof Color ? (Color) p : Color.black;
		append(new StringBuffer(format(c.getRed() / 255f)).append(' ').append(format(c.getGreen() / 255f)).append(' ')
				.append(format(c.getBlue() / 255f)).append(' ').append(rgbOp).append('\n').toString());
	}

	/**
	 * Ends the clip in effect and opens a new q, in which the next clip is set.
	 */
	public void resetClip() {
		// The first call has nothing to close; clipOpen then stays true, so one q is always open
		// for the clip and getRawData closes it. A Q closes the most recent q, so pushState and
		// popState must be balanced around clip changes.
		if (clipOpen) {
			append("Q\n"); //$NON-NLS-1$
		}
		append("q\n"); //$NON-NLS-1$
		clipOpen = true;
	}

	public void beginOptionalContent(String name) {
		append(new StringBuffer("/OC /").append(name).append(" BDC\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		openSections++;
	}

	public void pushState() {
		append("q\n"); //$NON-NLS-1$
	}

	public void popState() {
		append("Q\n"); //$NON-NLS-1$
	}

	public byte[] getData() {
		return getRawData();
	}

	/**
	 * The operators written so far, with an open clip and open sections closed.
	 */
	public byte[] getRawData() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The buffer itself is left unchanged, so drawing can continue and this can be called
		// again. EMCs come before the clip's Q.
		b.write(buffer.toByteArray(), 0, buffer.size());
		for (int i = 0; i < openSections; i++) {
			b.write('E');
			b.write('M');
			b.write('C');
			b.write('\n');
		}
		if (clipOpen) {
			b.write('Q');
			b.write('\n');
		}
		return b.toByteArray();
	}

	public void writeTo(PdfOutput out, Decryptor crypt, int num, int gen) throws IOException, PdfException {
		// The data is rebuilt from the buffer on every write, so drawing done after an earlier
		// write is included.
		setRawData(getRawData());
		super.writeTo(out, crypt, num, gen);
	}

	/**
	 * A number with at most 4 decimals and no exponent.
	 */
	private static String format(double d) {
		if (d == (long) d) {
			return String.valueOf((long) d);
		}
		// Rounds the double's exact value half up to four places; stripTrailingZeros and
		// toPlainString avoid trailing zeros and exponents. A float 0.1f widens to
		// 0.100000001490116… and prints as 0.1, while 0.123456 prints as 0.1235.
		String s = new java.math.BigDecimal(d).setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
