/*
 * Builds a plain-text report line by line in a StringBuffer: a header from the template and the
 * source, then one line per page with its MediaBox size, followed by indented font and XObject
 * lines from the page's Resources dictionary when the options include resources. Resource names
 * are listed from that dictionary, but each entry is looked up through the page's Resources
 * object, and entries it cannot find are skipped. Small helpers turn PDF names, rectangles and
 * numbers into text, falling back to "none", "unknown" or 0 for missing or ill-typed values.
 */
package com.solvalio.report.engine;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.report.template.ReportOptions;
import com.solvalio.report.template.ReportTemplate;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Makes reports about documents: the title, PDF version and page count, then per page its size
 * (MediaBox width x height) and, when the options ask, its fonts (name, subtype, base font),
 * images (width x height, colour space) and form XObjects (BBox width x height).
 */
public class ReportGenerator {
	/**
	 * options may be null for the defaults.
	 */
	public GeneratedReport generate(ReportTemplate template, ReportSource source, ReportOptions options) throws PdfException {
		if (options == null)
			options = new ReportOptions();
		Vector pages = source.getPages();
		StringBuffer sb = new StringBuffer(template.getTitle()).append('\n');
		sb.append("PDF version: ").append(source.getVersion()).append('\n'); //$NON-NLS-1$
		sb.append("Pages: ").append(pages.size()).append('\n'); //$NON-NLS-1$
		for (int i = 0; i < pages.size(); i++) {
			ReportPage page = (ReportPage)pages.get(i);
			PdfDictionary dict = page.getPageDictionary();
			// Pages are numbered from 1; a MediaBox that is missing or not a four-element array
			// prints "unknown".
			sb.append("Page ").append(i + 1).append(": ").append(size(dict.get("MediaBox"))).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			PdfObject res = dict.get("Resources"); //$NON-NLS-1$
			// Resources must be a dictionary as returned by get; otherwise the page gets no font
			// or XObject lines.
			if (options.isIncludeResources() && res instanceof PdfDictionary) {
				appendFonts(sb, page, (PdfDictionary)res);
				appendXObjects(sb, page, (PdfDictionary)res);
			}
		}
		return new GeneratedReport(sb.toString());
	}

	private static void appendFonts(StringBuffer sb, ReportPage page, PdfDictionary res) throws PdfException {
		// Names come from the Font subdictionary in the order keys() gives them.
		for (Enumeration e = names(res, "Font"); e.hasMoreElements();) { //$NON-NLS-1$
			String name = (String)e.nextElement();
			PdfDictionary font = page.getResources().getFont(name);
			// Names the Resources lookup cannot resolve are left out of the report.
			if (font == null)
				continue;
			// Example line: "  Font F1: Type1" followed by the base font name; a missing Subtype
			// prints none.
			sb.append("  Font ").append(name).append(": ").append(name(font.get("Subtype"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			PdfObject base = font.get("BaseFont"); //$NON-NLS-1$
			if (base != null)
				sb.append(' ').append(name(base));
			sb.append('\n');
		}
	}

	private static void appendXObjects(StringBuffer sb, ReportPage page, PdfDictionary res) throws PdfException {
		for (Enumeration e = names(res, "XObject"); e.hasMoreElements();) { //$NON-NLS-1$
			String name = (String)e.nextElement();
			PdfDictionary xobject = page.getResources().getXObject(name);
			if (xobject == null)
				continue;
			PdfObject subtype = xobject.get("Subtype"); //$NON-NLS-1$
			// Only the Image and Form subtypes produce a line; any other subtype, or none, is
			// skipped.
			if (subtype != null && subtype.isName("Image")) { //$NON-NLS-1$
				// Example: Width 640, Height 480 and ColorSpace [/ICCBased ...] give "  Image Im1:
				// 640 x 480 ICCBased".
				sb.append("  Image ").append(name).append(": ").append(number(xobject.get("Width"))).append(" x ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						.append(number(xobject.get("Height"))).append(' ').append(name(xobject.get("ColorSpace"))).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (subtype != null && subtype.isName("Form")) { //$NON-NLS-1$
				sb.append("  Form ").append(name).append(": ").append(size(xobject.get("BBox"))).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	private static Enumeration names(PdfDictionary res, String category) throws PdfException {
		PdfObject names = res.get(category);
		// A missing or non-dictionary category gives an empty enumeration, so the callers need no
		// null check.
		return names instanceof PdfDictionary ? ((PdfDictionary)names).keys() : new Vector().elements();
	}

	/**
	 * A name's text; for an array such as [/ICCBased 5 0 R] or [/Indexed ...] its first name; "none" otherwise.
	 */
	private static String name(PdfObject o) throws PdfException {
		// An empty array is not unwrapped and so prints "none".
		if (o instanceof PdfArray && ((PdfArray)o).size() > 0)
			o = ((PdfArray)o).get(0);
		return o instanceof PdfName ? ((PdfName)o).getName() : "none"; //$NON-NLS-1$
	}

	/**
	 * "width x height" of a rectangle array.
	 */
	private static String size(PdfObject o) throws PdfException {
		// Example: [0 0 612 792] gives "612 x 792"; abs makes the order of the corners irrelevant.
		if (!(o instanceof PdfArray) || ((PdfArray)o).size() != 4)
			return "unknown"; //$NON-NLS-1$
		PdfArray box = (PdfArray)o;
		return new StringBuffer(number(Math.abs(value(box.get(2)) - value(box.get(0))))).append(" x ") //$NON-NLS-1$
				.append(number(Math.abs(value(box.get(3)) - value(box.get(1))))).toString();
	}

	private static double value(PdfObject o) {
		// Anything that is not a number counts as 0.
		return o instanceof PdfNumber ? ((PdfNumber)o).doubleValue() : 0;
	}

	private static String number(PdfObject o) {
		return number(value(o));
	}

	private static String number(double d) {
		// Whole values print without a decimal point (612.0 becomes 612); fractions print as Java
		// formats doubles, e.g. 595.5.
		return d == Math.rint(d) ? String.valueOf((long)d) : String.valueOf(d);
	}
}
