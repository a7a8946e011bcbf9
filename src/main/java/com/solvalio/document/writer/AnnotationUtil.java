/*
 * Generates appearance streams for markup annotations that lack one, drawing a form XObject from
 * the annotation dictionary's own entries. updateAppearance decides whether one is needed and
 * stores it in the table under AP/N. createAppearance reads Rect, colours and border width, then
 * writes subtype-specific operators in page coordinates; a leading cm shifts them into a BBox of
 * Rect's size. The private helpers turn arrays into doubles, numbers into short text, colour
 * arrays into operators and strings into escaped literals.
 */
package com.solvalio.document.writer;

import com.solvalio.content.XRefTable;
import com.solvalio.core.annotations.model.Annotation;
import com.solvalio.core.annotations.model.WidgetAnnotation;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.util.StringTokenizer;

/**
 * Appearance streams of annotations.
 */
public class AnnotationUtil {
	/**
	 * The usual cubic Bézier factor for a quarter circle: each control point sits K times the
	 * radius along the tangent from its end.
	 */
	private static final double K = 0.5523;

	private AnnotationUtil() {
	}

	/**
	 * Brings the annotation's appearance stream in line with its dictionary, storing a new one in
	 * the table: a markup annotation without an appearance gets the one its entries describe.
	 * Appearances already there are kept; widgets are left to their form.
	 */
	public static void updateAppearance(XRefTable table, Annotation annotation, PdfDocument doc) {
		// A PdfException while reading the dictionary is swallowed and leaves the annotation
		// without a new appearance.
		try {
			if (annotation instanceof WidgetAnnotation || annotation.isReply() || annotation.getAppearance() != null)
				return;
			PdfStream s = createAppearance(annotation);
			if (s != null) {
				PdfDictionary ap = new PdfDictionary();
				ap.put("N", table.addObject(s)); //$NON-NLS-1$
				annotation.getDictionary().put("AP", ap); //$NON-NLS-1$
			}
		} catch (PdfException e) {
		}
	}

	/**
	 * A form XObject drawing the annotation from its entries (Rect, C, IC, CA, BS or Border, L,
	 * Vertices, InkList, QuadPoints, DA, Contents, Name), BBox the size of Rect; null for subtypes
	 * that have no look of their own.
	 */
	public static PdfStream createAppearance(Annotation annotation) throws PdfException {
		PdfDictionary d = annotation.getDictionary();
		double[] r = numbers(d.get("Rect")); //$NON-NLS-1$
		PdfObject st = d.get("Subtype"); //$NON-NLS-1$
		if (r == null || r.length < 4 || !(st instanceof PdfName))
			return null;
		String sub = ((PdfName)st).getName();
		// Rect may list its corners in either order, so the origin is the lower-left corner and
		// the size is absolute. For example, [100 260 50 200] gives x 50, y 200, w 50, h 60.
		double x = Math.min(r[0], r[2]), y = Math.min(r[1], r[3]);
		double w = Math.abs(r[2] - r[0]), h = Math.abs(r[3] - r[1]);
		double lw = borderWidth(d);
		String stroke = color(d.get("C"), true); //$NON-NLS-1$
		String fill = color(d.get("IC"), false); //$NON-NLS-1$
		PdfDictionary res = new PdfDictionary();
		PdfDictionary gs = new PdfDictionary();
		StringBuffer s = new StringBuffer();
		// Points are written in page space; the first matrix moves Rect's corner to the origin.
		s.append("1 0 0 1 ").append(n(-x)).append(' ').append(n(-y)).append(" cm\n"); //$NON-NLS-1$ //$NON-NLS-2$
		PdfObject ca = d.get("CA"); //$NON-NLS-1$
		if (ca instanceof PdfNumber) {
			gs.put("CA", ca); //$NON-NLS-1$
			gs.put("ca", ca); //$NON-NLS-1$
		}
		// C and IC both present give B, only C gives S, only IC gives f; neither gives null, which
		// Square and Circle treat as nothing to draw.
		String paint = stroke != null ? (fill != null ? "B" : "S") : (fill != null ? "f" : null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		s.append(stroke != null ? stroke : "").append(fill != null ? fill : "").append(n(lw)).append(" w\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Strokes are centred on the path, so shapes are inset by half the line width to keep the
		// stroke inside Rect. With lw 2, a 100 by 50 square becomes "x+1 y+1 98 48 re".
		double in = lw / 2;
		if ("Square".equals(sub)) { //$NON-NLS-1$
			if (paint == null)
				return null;
			s.append(n(x + in)).append(' ').append(n(y + in)).append(' ').append(n(w - lw)).append(' ').append(n(h - lw)).append(" re ").append(paint); //$NON-NLS-1$
		} else if ("Circle".equals(sub)) { //$NON-NLS-1$
			if (paint == null)
				return null;
			ellipse(s, x + w / 2, y + h / 2, w / 2 - in, h / 2 - in);
			s.append(paint);
		} else if ("Line".equals(sub) || "Polygon".equals(sub) || "PolyLine".equals(sub)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Fewer than two points or no C colour gives no appearance. Polygon is closed and may
			// also be filled with IC; Line and PolyLine are only stroked.
			double[] p = numbers(d.get("Line".equals(sub) ? "L" : "Vertices")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (p == null || p.length < 4 || stroke == null)
				return null;
			path(s, p, 0, p.length);
			s.append("Polygon".equals(sub) ? "h " + paint : "S"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else if ("Ink".equals(sub)) { //$NON-NLS-1$
			PdfObject ink = d.get("InkList"); //$NON-NLS-1$
			if (!(ink instanceof PdfArray) || stroke == null)
				return null;
			// Round caps and joins; each InkList entry with at least one point becomes its own
			// stroked path.
			s.append("1 J 1 j\n"); //$NON-NLS-1$
			for (int i = 0; i < ((PdfArray)ink).size(); i++) {
				double[] p = numbers(((PdfArray)ink).get(i));
				if (p != null && p.length >= 2) {
					path(s, p, 0, p.length);
					s.append("S\n"); //$NON-NLS-1$
				}
			}
		} else if ("Highlight".equals(sub) || "Underline".equals(sub) || "StrikeOut".equals(sub) || "Squiggly".equals(sub)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			double[] q = numbers(d.get("QuadPoints")); //$NON-NLS-1$
			if (q == null || stroke == null)
				return null;
			if ("Highlight".equals(sub)) { //$NON-NLS-1$
				// Lower-casing the stroke operator (RG to rg) makes C the fill colour. Multiply
				// blending darkens rather than covers the text underneath.
				gs.put("BM", new PdfName("Multiply")); //$NON-NLS-1$ //$NON-NLS-2$
				s.append(stroke.toLowerCase());
			}
			for (int i = 0; i + 8 <= q.length; i += 8) {
				// Each quad: upper left, upper right, lower left, lower right.
				double qh = Math.abs(q[i + 1] - q[i + 5]);
				// Line thickness follows the quad height but is never under 1: a 28-unit quad
				// gives t 2.
				double t = Math.max(1, qh / 14);
				if ("Highlight".equals(sub)) //$NON-NLS-1$
					s.append(n(q[i])).append(' ').append(n(q[i + 1])).append(" m ").append(n(q[i + 2])).append(' ').append(n(q[i + 3])).append(" l ") //$NON-NLS-1$ //$NON-NLS-2$
							.append(n(q[i + 6])).append(' ').append(n(q[i + 7])).append(" l ").append(n(q[i + 4])).append(' ').append(n(q[i + 5])).append(" l h f\n"); //$NON-NLS-1$ //$NON-NLS-2$
				else {
					// StrikeOut runs through the quad's middle; Underline and Squiggly run t above
					// its lower edge.
					double ly = "StrikeOut".equals(sub) ? (q[i + 1] + q[i + 5]) / 2 : q[i + 5] + t; //$NON-NLS-1$
					s.append(n(t)).append(" w "); //$NON-NLS-1$
					if ("Squiggly".equals(sub)) { //$NON-NLS-1$
						// Squiggly zigzags from the lower-left x between ly and ly + step; a
						// 12-unit quad gives step 2. It ends at the last whole step at or before
						// the lower-right x.
						double step = Math.max(2, qh / 6);
						s.append(n(q[i + 4])).append(' ').append(n(ly)).append(" m "); //$NON-NLS-1$
						int k = 1;
						for (double sx = q[i + 4] + step; sx <= q[i + 6]; sx += step, k++)
							s.append(n(sx)).append(' ').append(n(ly + (k % 2) * step)).append(" l "); //$NON-NLS-1$
						s.append("S\n"); //$NON-NLS-1$
					} else
						s.append(n(q[i + 4])).append(' ').append(n(ly)).append(" m ").append(n(q[i + 6])).append(' ').append(n(ly)).append(" l S\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else if ("Text".equals(sub) || "FileAttachment".equals(sub)) { //$NON-NLS-1$ //$NON-NLS-2$
			// A note icon: a sheet in the annotation colour with three ruled lines.
			s.append(stroke != null ? stroke.toLowerCase() : "1 1 0 rg ").append("0 G 1 w "); //$NON-NLS-1$ //$NON-NLS-2$
			s.append(n(x + 0.5)).append(' ').append(n(y + 0.5)).append(' ').append(n(w - 1)).append(' ').append(n(h - 1)).append(" re B\n"); //$NON-NLS-1$
			for (int i = 1; i <= 3; i++)
				s.append(n(x + w * 0.2)).append(' ').append(n(y + h * i / 4)).append(" m ").append(n(x + w * 0.8)).append(' ').append(n(y + h * i / 4)).append(" l S\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ("FreeText".equals(sub) || "Stamp".equals(sub)) { //$NON-NLS-1$ //$NON-NLS-2$
			boolean stamp = "Stamp".equals(sub); //$NON-NLS-1$
			String text;
			double size = 12;
			String textColor = "0 g"; //$NON-NLS-1$
			if (stamp) {
				PdfObject name = d.get("Name"); //$NON-NLS-1$
				text = name instanceof PdfName ? ((PdfName)name).getName() : "Draft"; //$NON-NLS-1$
				// Sized to fit both 60% of the height and the width at about 0.7 of the size per
				// character. Example: w 140, h 40 and "Draft" give min(24, 140 / 4.5 = 31.1) = 24.
				size = Math.min(h * 0.6, w / (text.length() * 0.7 + 1));
				textColor = stroke != null ? stroke.toLowerCase() : "0.8 0 0 rg"; //$NON-NLS-1$
				// Without C the frame and text are red; the frame is 2 wide and inset by 1.
				s.append(stroke != null ? "" : "0.8 0 0 RG ").append("2 w ").append(n(x + 1)).append(' ').append(n(y + 1)).append(' ').append(n(w - 2)).append(' ').append(n(h - 2)).append(" re S\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else {
				PdfObject c = d.get("Contents"); //$NON-NLS-1$
				text = c instanceof PdfString ? ((PdfString)c).getValue() : ""; //$NON-NLS-1$
				PdfObject da = d.get("DA"); //$NON-NLS-1$
				if (da instanceof PdfString) {
					// "/Helv 12 Tf 0 0 1 rg": the size before Tf and the colour operator.
					String v = ((PdfString)da).getValue();
					StringTokenizer tok = new StringTokenizer(v);
					String[] t = new String[tok.countTokens()];
					for (int i = 0; i < t.length; i++)
						t[i] = tok.nextToken();
					for (int i = 0; i < t.length; i++) {
						// k is the operand count of a colour operator, and the operands plus the
						// operator become textColor, so the last one in DA wins. "/Helv 10 Tf 0 0
						// 1 rg" gives size 10 and "0 0 1 rg".
						int k = "g".equals(t[i]) ? 1 : "rg".equals(t[i]) ? 3 : "k".equals(t[i]) ? 4 : 0; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						if ("Tf".equals(t[i]) && i > 0) //$NON-NLS-1$
							size = Double.parseDouble(t[i - 1]);
						else if (k > 0 && i >= k) {
							StringBuffer col = new StringBuffer();
							for (int j = i - k; j <= i; j++)
								col.append(t[j]).append(' ');
							textColor = col.toString().trim();
						}
					}
				}
				// The free-text frame is drawn only for a positive border width, in black when C
				// is absent.
				if (lw > 0)
					s.append(stroke != null ? "" : "0 G ").append(n(x + in)).append(' ').append(n(y + in)).append(' ').append(n(w - lw)).append(' ').append(n(h - lw)).append(" re S\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			PdfDictionary font = new PdfDictionary();
			font.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			font.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			font.put("BaseFont", new PdfName(stamp ? "Helvetica-Bold" : "Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			font.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
			PdfDictionary fonts = new PdfDictionary();
			fonts.put("Helv", font); //$NON-NLS-1$
			res.put("Font", fonts); //$NON-NLS-1$
			s.append("BT ").append(textColor).append(" /Helv ").append(n(size)).append(" Tf ").append(n(size * 1.15)).append(" TL\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (stamp)
				s.append(n(x + (w - text.length() * size * 0.65) / 2)).append(' ').append(n(y + (h - size * 0.7) / 2)).append(" Td "); //$NON-NLS-1$
			else
				s.append(n(x + lw + 2)).append(' ').append(n(y + h - lw - 2 - size)).append(" Td "); //$NON-NLS-1$
			// Lines break at line ends and, roughly by average glyph width, at spaces.
			int perLine = stamp ? Integer.MAX_VALUE : Math.max(1, (int)((w - 2 * lw - 4) / (size * 0.5)));
			// Consecutive line ends count as one delimiter, so blank lines are dropped.
			StringTokenizer lines = new StringTokenizer(text, "\r\n"); //$NON-NLS-1$
			boolean first = true;
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				while (line.length() > 0) {
					int cut = line.length();
					if (cut > perLine) {
						// Breaks at the last space within perLine characters, or cuts hard at
						// perLine when there is none or only one at index 0. Trimming the
						// remainder drops the space it would start with.
						cut = line.lastIndexOf(' ', perLine);
						if (cut <= 0)
							cut = perLine;
					}
					s.append(first ? "" : "T* ").append(literal(line.substring(0, cut))).append(" Tj\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					first = false;
					line = line.substring(cut).trim();
				}
			}
			s.append("ET\n"); //$NON-NLS-1$
		} else
			return null;
		if (gs.size() > 0) {
			PdfDictionary states = new PdfDictionary();
			states.put("GS0", gs); //$NON-NLS-1$
			res.put("ExtGState", states); //$NON-NLS-1$
			// When CA/ca or a blend mode was set, the graphics state is applied first, ahead of
			// the cm.
			s.insert(0, "/GS0 gs\n"); //$NON-NLS-1$
		}
		PdfStream form = new PdfStream();
		form.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		form.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfReal(w));
		bbox.add(new PdfReal(h));
		form.put("BBox", bbox); //$NON-NLS-1$
		form.put("Resources", res); //$NON-NLS-1$
		try {
			// ISO-8859-1 maps each char to one byte, matching literal's replacement of characters
			// above 255 with '?'. Every Java platform supports this charset.
			form.setData(s.toString().getBytes("ISO-8859-1")); //$NON-NLS-1$
		} catch (java.io.UnsupportedEncodingException e) {
		}
		return form;
	}

	private static void ellipse(StringBuffer s, double cx, double cy, double rx, double ry) {
		// Starts at the rightmost point and runs counter-clockwise through four quarter arcs; c
		// holds the unit points (1,0), (0,1), (-1,0), (0,-1), (1,0). Each arc's controls are its
		// start plus K times its end direction, and its end plus K times its start direction.
		s.append(n(cx + rx)).append(' ').append(n(cy)).append(" m\n"); //$NON-NLS-1$
		double[] c = { 1, 0, 0, 1, -1, 0, 0, -1, 1, 0 };
		for (int i = 0; i < 4; i++) {
			double x0 = c[2 * i], y0 = c[2 * i + 1], x1 = c[2 * i + 2], y1 = c[2 * i + 3];
			s.append(n(cx + rx * (x0 + K * x1))).append(' ').append(n(cy + ry * (y0 + K * y1))).append(' ')
					.append(n(cx + rx * (x1 + K * x0))).append(' ').append(n(cy + ry * (y1 + K * y0))).append(' ')
					.append(n(cx + rx * x1)).append(' ').append(n(cy + ry * y1)).append(" c\n"); //$NON-NLS-1$
		}
		s.append("h "); //$NON-NLS-1$
	}

	private static void path(StringBuffer s, double[] p, int from, int to) {
		// Numbers are read in x, y pairs; the first becomes m, the rest l, and an odd trailing
		// number is ignored.
		for (int i = from; i + 1 < to; i += 2)
			s.append(n(p[i])).append(' ').append(n(p[i + 1])).append(i == from ? " m\n" : " l\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static double borderWidth(PdfDictionary d) throws PdfException {
		PdfObject bs = d.get("BS"); //$NON-NLS-1$
		// BS/W wins over the third element of Border; with neither the width is 1.
		if (bs instanceof PdfDictionary && ((PdfDictionary)bs).get("W") instanceof PdfNumber) //$NON-NLS-1$
			return ((PdfNumber)((PdfDictionary)bs).get("W")).doubleValue(); //$NON-NLS-1$
		double[] b = numbers(d.get("Border")); //$NON-NLS-1$
		return b != null && b.length >= 3 ? b[2] : 1;
	}

	/**
	 * The colour operator of a C or IC array (gray, RGB or CMYK), or null when there is none.
	 */
	private static String color(PdfObject c, boolean stroke) throws PdfException {
		double[] v = numbers(c);
		if (v == null || v.length == 0)
			return null;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < v.length; i++)
			s.append(n(v[i])).append(' ');
		// One component gives gray, three RGB, any other count the CMYK operator; stroking
		// operators are upper case. The trailing space lets callers concatenate results directly.
		String op = v.length == 1 ? "g" : v.length == 3 ? "rg" : "k"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return s.append(stroke ? op.toUpperCase() : op).append(' ').toString();
	}

	private static double[] numbers(PdfObject o) throws PdfException {
		if (!(o instanceof PdfArray))
			return null;
		PdfArray a = (PdfArray)o;
		double[] v = new double[a.size()];
		for (int i = 0; i < v.length; i++) {
			PdfObject e = a.get(i);
			// Entries that are not numbers count as 0, so coordinates keep their positions.
			v[i] = e instanceof PdfNumber ? ((PdfNumber)e).doubleValue() : 0;
		}
		return v;
	}

	private static String n(double v) {
		// Whole values print without a decimal point; others round to three decimals, so 2.34567
		// gives 2.346.
		if (v == Math.rint(v))
			return Long.toString((long)v);
		return Double.toString(Math.round(v * 1000) / 1000.0);
	}

	private static String literal(String text) {
		StringBuffer s = new StringBuffer("("); //$NON-NLS-1$
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(' || c == ')' || c == '\\')
				s.append('\\');
			s.append(c < 256 ? c : '?');
		}
		return s.append(')').toString();
	}
}
