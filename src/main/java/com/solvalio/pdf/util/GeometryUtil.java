/*
 * Stateless helpers used across the PDF code: conversions from PDF numbers and booleans with
 * defaults for anything else, string tests and XML escaping, random identifiers, and page rotation
 * transforms built with AffineTransform.
 */
package com.solvalio.pdf.util;

import com.solvalio.core.geom.TransformInfo;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfNumber;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Static helpers: PDF numbers and booleans to Java values, page rotation transforms, and small
 * string checks.
 */
public final class GeometryUtil {
	/**
	 * One shared generator serves every generateId call.
	 */
	private static final SecureRandom random = new SecureRandom();

	private GeometryUtil() {
	}

	/**
	 * The int value of a PDF number (or a Java Number); 0 for null and anything else.
	 */
	public static int toInt(Object value) {
		return toInt(value, 0);
	}

	/**
	 * The int value of a PDF number (or a Java Number, or a String such as an XML attribute); dflt
	 * for null and anything else.
	 */
	public static int toInt(Object value, int dflt) {
		// PdfNumber is tested first, so a real such as 2.9 gives 2 and a long keeps only its int
		// part.
		if (value instanceof PdfNumber)
			return ((PdfNumber)value).intValue();
		if (value instanceof Number)
			return ((Number)value).intValue();
		if (value instanceof String) {
			try {
				// Whitespace around the digits is allowed: " 42 " gives 42, while "4.5" or "abc"
				// give dflt.
				return Integer.parseInt(((String)value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return dflt;
	}

	/**
	 * The double value of a PDF number (or a Java Number); 0 for null and anything else.
	 */
	public static double toDouble(Object value) {
		// Strings are not parsed here, unlike in toInt, so "1.5" gives 0.
		if (value instanceof PdfNumber)
			return ((PdfNumber)value).doubleValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		return 0;
	}

	public static float toFloat(Object value) {
		return (float)toDouble(value);
	}

	/**
	 * The value of a PDF boolean; false for null and anything else.
	 */
	public static boolean getBoolean(Object value) {
		return getBoolOr(value, false);
	}

	/**
	 * The value of a PDF boolean; dflt for null and anything else.
	 */
	public static boolean getBoolOr(Object value, boolean dflt) {
		return value instanceof PdfBoolean ? ((PdfBoolean)value).booleanValue() : dflt;
	}

	/**
	 * True for null and for a value whose text is empty.
	 */
	public static boolean isEmpty(Object value) {
		// Decided by toString, so any object whose text is empty counts, not only strings.
		return value == null || value.toString().length() == 0;
	}

	/**
	 * The text trimmed; null when it is null or blank.
	 */
	public static String normalize(String text) {
		if (text == null)
			return null;
		text = text.trim();
		// "  a b " gives "a b"; "   " gives null.
		return text.length() == 0 ? null : text;
	}

	/**
	 * Case-sensitive key comparison (CA and ca are different keys).
	 */
	public static boolean sameKey(String key, String other) {
		return key == null ? other == null : key.equals(other);
	}

	/**
	 * The text with &amp;, &lt;, &gt;, quotes and apostrophes written as XML entities.
	 */
	public static String escapeXml(String text) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				sb.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				sb.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				sb.append("&quot;"); //$NON-NLS-1$
				break;
			case '\'':
				sb.append("&apos;"); //$NON-NLS-1$
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 16 random bytes for a file identifier.
	 */
	public static byte[] generateId() {
		byte[] id = new byte[16];
		// Each call fills a new array, so callers may keep or change it.
		random.nextBytes(id);
		return id;
	}

	/**
	 * A name no other call returns, for an annotation's NM.
	 */
	public static String createUniqueName() {
		// A random UUID in its 36-character text form.
		return UUID.randomUUID().toString();
	}

	/**
	 * The rotation of a w x h page by radians, shifted so the turned page starts at the origin.
	 * At 90 degrees a 612 x 792 page maps (x, y) to (792 - y, x) and its extent is (-792, 612).
	 */
	public static TransformInfo getRotation(double radians, double width, double height) {
		return getScaledRotation(radians, 1, width, height);
	}

	/**
	 * As getRotation, with the page first scaled by scale.
	 */
	public static TransformInfo getScaledRotation(double radians, double scale, double width, double height) {
		AffineTransform rotation = AffineTransform.getRotateInstance(radians);
		// The scale is applied to a point before the rotation.
		rotation.scale(scale, scale);
		Rectangle2D bounds = rotation.createTransformedShape(new Rectangle2D.Double(0, 0, width, height)).getBounds2D();
		// The translation applies after the rotation and moves the lower-left of the turned page's
		// bounds to the origin; at 180 degrees with scale 2, a 612 x 792 page maps (x, y) to (1224
		// - 2x, 1584 - 2y).
		AffineTransform transform = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
		transform.concatenate(rotation);
		// The extent uses the rotation without translation, so its signs show the turn: (-1224,
		// -1584) in the example above; sine and cosine of multiples of 90 degrees are not exact in
		// floating point, so values can differ from whole numbers by tiny amounts.
		Point2D extent = rotation.transform(new Point2D.Double(width, height), null);
		return new TransformInfo(transform, extent);
	}
}
