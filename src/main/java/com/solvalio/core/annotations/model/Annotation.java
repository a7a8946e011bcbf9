/*
 * Wraps one annotation dictionary and reads its flags, rectangle and appearance on demand, turning
 * Rect into top-down coordinates with mediaTop. create picks the subclass from Subtype, IRT and
 * AP. createDict and applyState translate between the dictionary and XFDF elements through the two
 * entry tables and the kind codes of fromXfdf and toXfdf. Callers link replies to their parent
 * with addReply, addStateReply and setInReplyTo. paint fits the stored normal appearance, or a
 * generated one, into getBounds.
 */
package com.solvalio.core.annotations.model;

import com.solvalio.core.annotations.AnnotationItem;
import com.solvalio.document.writer.AnnotationUtil;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.forms.acro.Xml.XmlElement;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.FormObject;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.render.operations.FormOperation;
import com.solvalio.render.core.RenderOptions;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One annotation of a page, bound to its dictionary: flags, bounds, appearance, popup and the
 * reply tree. Bounds are in top-down page space, measured from the media top.
 */
public class Annotation implements AnnotationItem {
	/**
	 * The live dictionary: the getters read it on every call, and applyState and setInReplyTo
	 * write into it.
	 */
	protected PdfDictionary dict;
	/**
	 * PDF y of the media box top; getBounds subtracts Rect's upper y from it to measure downward.
	 */
	protected double mediaTop;
	private PopupAnnotation popup;
	private Vector replies = new Vector();
	/**
	 * Created by the first addStateReply; null means there are no state replies.
	 */
	private Hashtable stateReplies;
	private Annotation inReplyTo;
	private PdfDictionary pageDict;

	/** The markup subtypes, also the XFDF element names in lower case. */
	static final String[] SUBTYPES = { "Text", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine", "Ink", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"Highlight", "Underline", "StrikeOut", "Squiggly", "Stamp", "FileAttachment", "Caret", "Sound" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/**
	 * The match ignores case, so the XFDF element "freetext" finds "FreeText" at index 1; names
	 * outside the markup list, such as "Link", give -1.
	 */
	static int subtypeIndex(String name) {
		for (int i = 0; i < SUBTYPES.length; i++)
			if (SUBTYPES[i].equalsIgnoreCase(name))
				return i;
		return -1;
	}

	protected Annotation(PdfDictionary dict, double mediaTop) {
		this.dict = dict;
		this.mediaTop = mediaTop;
	}

	/**
	 * Builds the model of an annotation dictionary. Widgets belong to form fields and give null.
	 */
	public static Annotation create(PdfDictionary dict, boolean load, RenderContext ctx, RenderOptions ro, double mediaTop) throws PdfException {
		if (dict == null)
			return null;
		PdfObject sub = dict.get("Subtype"); //$NON-NLS-1$
		String subtype = sub instanceof PdfName ? ((PdfName)sub).getName() : ""; //$NON-NLS-1$
		if ("Widget".equals(subtype)) //$NON-NLS-1$
			return null;
		// The order of the tests decides the class: a Popup is never treated as a reply, and any
		// other annotation with IRT, a stamp included, becomes a ReplyAnnotation.
		if ("Popup".equals(subtype)) //$NON-NLS-1$
			return new PopupAnnotation(dict, mediaTop);
		if (dict.getDirect("IRT") != null) //$NON-NLS-1$
			return new ReplyAnnotation(dict, mediaTop);
		if ("Stamp".equals(subtype)) //$NON-NLS-1$
			return new StampAnnotation(dict, mediaTop);
		// An appearance or a markup subtype leads to FormAnnotation; a Link without AP falls
		// through to OtherAnnotation.
		if (dict.get("AP") != null || subtypeIndex(subtype) >= 0) //$NON-NLS-1$
			return new FormAnnotation(dict, mediaTop);
		return new OtherAnnotation(dict, mediaTop);
	}

	/**
	 * Entries carried as XFDF attributes (key, attribute, kind: S string, N numbers, C colour,
	 * F flags, M name, B yes/no) and as child elements (P points "x,y;x,y").
	 */
	private static final String[][] XFDF_ATTRIBUTES = { { "NM", "name", "S" }, { "T", "title", "S" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "Subj", "subject", "S" }, { "M", "date", "S" }, { "CreationDate", "creationdate", "S" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			{ "State", "state", "S" }, { "StateModel", "statemodel", "S" }, { "F", "flags", "F" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			{ "C", "color", "C" }, { "IC", "interior-color", "C" }, { "CA", "opacity", "N" }, { "Rect", "rect", "N" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			{ "QuadPoints", "coords", "N" }, { "Name", "icon", "M" }, { "Open", "open", "B" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	/**
	 * These entries are written as child elements with text, not as attributes; Vertices use the
	 * point kind P.
	 */
	private static final String[][] XFDF_CHILDREN = { { "Contents", "contents", "S" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "DA", "defaultappearance", "S" }, { "Vertices", "vertices", "P" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * Flag names in bit order, index i meaning bit 1 << i, so "hidden" is 2 and "print" is 4, the
	 * masks that isHidden and isPrintable test.
	 */
	private static final String[] FLAGS = { "invisible", "hidden", "print", "nozoom", "norotate", "noview", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"readonly", "locked", "togglenoview" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The annotation dictionary of an XFDF annotation element: Subtype from the element name, the
	 * entries of the attribute and child tables, L from start and end, BS from width, InkList from
	 * inklist, a Popup from popup; inreplyto becomes IRT holding the parent's name until the
	 * reply is linked. Null for an element that names no annotation subtype.
	 */
	public static PdfDictionary createDict(XmlElement node) {
		int type = subtypeIndex(node.getName());
		if (type < 0)
			return null;
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName(SUBTYPES[type])); //$NON-NLS-1$
		// A bad number anywhere throws NumberFormatException, which stops the filling; the
		// dictionary is returned with the entries set so far.
		try {
			readXfdf(node, dict);
			// start "10,20" and end "30,40" are joined and read as numbers, giving L [10 20 30
			// 40].
			if (node.getAttribute("start") != null && node.getAttribute("end") != null) //$NON-NLS-1$ //$NON-NLS-2$
				dict.put("L", fromXfdf(node.getAttribute("start") + "," + node.getAttribute("end"), "N")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			if (node.getAttribute("width") != null) { //$NON-NLS-1$
				PdfDictionary bs = new PdfDictionary();
				bs.put("W", new PdfReal(Double.parseDouble(node.getAttribute("width")))); //$NON-NLS-1$ //$NON-NLS-2$
				dict.put("BS", bs); //$NON-NLS-1$
			}
			if (node.getAttribute("inreplyto") != null) //$NON-NLS-1$
				dict.put("IRT", new PdfString(node.getAttribute("inreplyto"))); //$NON-NLS-1$ //$NON-NLS-2$
			XmlElement ink = node.getChild("inklist"); //$NON-NLS-1$
			if (ink != null) {
				PdfArray list = new PdfArray();
				Vector gestures = ink.getChildrenNamed("gesture"); //$NON-NLS-1$
				for (int i = 0; i < gestures.size(); i++)
					list.add(fromXfdf(((XmlElement)gestures.get(i)).getText(), "P")); //$NON-NLS-1$
				dict.put("InkList", list); //$NON-NLS-1$
			}
			XmlElement popup = node.getChild("popup"); //$NON-NLS-1$
			if (popup != null) {
				PdfDictionary p = new PdfDictionary();
				p.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
				p.put("Subtype", new PdfName("Popup")); //$NON-NLS-1$ //$NON-NLS-2$
				readXfdf(popup, p);
				dict.put("Popup", p); //$NON-NLS-1$
			}
		} catch (NumberFormatException e) {
		}
		return dict;
	}

	/**
	 * Missing attributes and child elements without text are skipped, so no entry is created
	 * empty.
	 */
	private static void readXfdf(XmlElement node, PdfDictionary dict) {
		for (int i = 0; i < XFDF_ATTRIBUTES.length; i++) {
			String v = node.getAttribute(XFDF_ATTRIBUTES[i][1]);
			if (v != null)
				dict.put(XFDF_ATTRIBUTES[i][0], fromXfdf(v, XFDF_ATTRIBUTES[i][2]));
		}
		for (int i = 0; i < XFDF_CHILDREN.length; i++) {
			XmlElement c = node.getChild(XFDF_CHILDREN[i][1]);
			if (c != null && c.getText() != null)
				dict.put(XFDF_CHILDREN[i][0], fromXfdf(c.getText(), XFDF_CHILDREN[i][2]));
		}
	}

	private static PdfObject fromXfdf(String v, String kind) {
		char k = kind.charAt(0);
		if (k == 'S')
			return new PdfString(v);
		if (k == 'M')
			return new PdfName(v);
		if (k == 'B')
			return new PdfBoolean("yes".equals(v) || "true".equals(v)); //$NON-NLS-1$ //$NON-NLS-2$
		if (k == 'F') {
			// Spaces are removed and the list is wrapped in commas so that only whole names match;
			// "print, nozoom" sets bits 2 and 3, giving 12.
			int f = 0;
			for (int i = 0; i < FLAGS.length; i++)
				if (("," + v.replace(" ", "") + ",").indexOf("," + FLAGS[i] + ",") >= 0) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					f |= 1 << i;
			return new PdfNumber(f);
		}
		PdfArray a = new PdfArray();
		if (k == 'C') {
			// Only "#RRGGBB" is read, each pair scaled to 0..1, so "#FF8000" gives [1.0 0.50196
			// 0.0]; any other form gives an empty array.
			if (v.startsWith("#") && v.length() == 7) //$NON-NLS-1$
				for (int i = 0; i < 3; i++)
					a.add(new PdfReal(Integer.parseInt(v.substring(1 + 2 * i, 3 + 2 * i), 16) / 255.0));
			return a;
		}
		// Numbers may be split by commas, semicolons or white space; an N entry with one number,
		// such as opacity "0.5", becomes that number, while P and longer N lists stay arrays.
		StringTokenizer tok = new StringTokenizer(v, ",; \r\n\t"); //$NON-NLS-1$
		while (tok.hasMoreTokens())
			a.add(new PdfReal(Double.parseDouble(tok.nextToken())));
		return k == 'N' && a.size() == 1 ? a.getDirect(0) : a;
	}

	/**
	 * The XFDF text of an entry, or null when it has none.
	 */
	private static String toXfdf(PdfObject o, String kind) throws PdfException {
		char k = kind.charAt(0);
		// A null object fails every test below and gives null, which is how missing entries are
		// left out.
		if (o instanceof PdfString)
			return ((PdfString)o).getValue();
		if (o instanceof PdfName)
			return ((PdfName)o).getName();
		if (o instanceof PdfBoolean)
			return ((PdfBoolean)o).booleanValue() ? "yes" : "no"; //$NON-NLS-1$ //$NON-NLS-2$
		StringBuffer sb = new StringBuffer();
		// Set bits are written as comma-separated flag names, the reverse of fromXfdf, so 12 gives
		// "print,nozoom".
		if (k == 'F' && o instanceof PdfNumber) {
			for (int i = 0; i < FLAGS.length; i++)
				if ((o.intValue() & (1 << i)) != 0)
					sb.append(sb.length() > 0 ? "," : "").append(FLAGS[i]); //$NON-NLS-1$ //$NON-NLS-2$
			return sb.toString();
		}
		if (o instanceof PdfNumber)
			return number(((PdfNumber)o).doubleValue());
		if (!(o instanceof PdfArray))
			return null;
		PdfArray a = (PdfArray)o;
		// A one-element colour is repeated as grey. Each component is rounded to 0..255 and OR-ed
		// with 0x100 so there is always a leading digit to drop: 0.5 gives 128, "180", then "80".
		// Anything longer than two digits becomes "ff".
		if (k == 'C') {
			if (a.size() != 1 && a.size() != 3)
				return null;
			sb.append('#');
			for (int i = 0; i < 3; i++) {
				String h = Integer.toHexString(0x100 | (int)Math.round(((PdfNumber)a.get(a.size() == 1 ? 0 : i)).doubleValue() * 255)).substring(1);
				sb.append(h.length() > 2 ? "ff" : h); //$NON-NLS-1$
			}
			return sb.toString().toUpperCase();
		}
		for (int i = 0; i < a.size(); i++) {
			// Point lists put ';' before every even index after the first, so [1 2 3 4] becomes
			// "1,2;3,4"; non-numbers are written as 0.
			sb.append(i == 0 ? "" : k == 'P' && i % 2 == 0 ? ";" : ","); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sb.append(a.get(i) instanceof PdfNumber ? number(((PdfNumber)a.get(i)).doubleValue()) : "0"); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private static String number(double v) {
		// Whole values lose their fraction, so 3.0 gives "3" while 2.5 stays "2.5".
		return v == Math.rint(v) ? Long.toString((long)v) : Double.toString(v);
	}

	private static void writeXfdf(PdfDictionary dict, XmlElement node) throws PdfException {
		for (int i = 0; i < XFDF_ATTRIBUTES.length; i++) {
			String v = toXfdf(dict.get(XFDF_ATTRIBUTES[i][0]), XFDF_ATTRIBUTES[i][2]);
			if (v != null)
				node.setAttribute(XFDF_ATTRIBUTES[i][1], v);
		}
		for (int i = 0; i < XFDF_CHILDREN.length; i++) {
			String v = toXfdf(dict.get(XFDF_CHILDREN[i][0]), XFDF_CHILDREN[i][2]);
			if (v != null) {
				XmlElement c = new XmlElement(XFDF_CHILDREN[i][1]);
				c.setText(v);
				node.addChild(c);
			}
		}
	}

	public PdfDictionary getDictionary() {
		return dict;
	}

	public void setMediaTop(double mediaTop) {
		this.mediaTop = mediaTop;
	}

	/**
	 * The page dictionary this annotation is written under.
	 */
	public void setPageDictionary(PdfDictionary pageDict) {
		this.pageDict = pageDict;
	}

	/**
	 * A copy of the dictionary without its page, modelled anew.
	 */
	public Annotation duplicate() throws PdfException {
		// P and Popup are dropped from the new dictionary, so the new model belongs to no page and
		// getPopup on it finds nothing.
		PdfDictionary copy = new PdfDictionary(dict);
		copy.remove("P"); //$NON-NLS-1$
		copy.remove("Popup"); //$NON-NLS-1$
		return create(copy, true, null, null, mediaTop);
	}

	public boolean isReply() {
		return dict.getDirect("IRT") != null; //$NON-NLS-1$
	}

	/**
	 * A reply that is a comment, not a review-state change.
	 */
	public boolean isCommentReply() {
		return isReply() && dict.getDirect("StateModel") == null; //$NON-NLS-1$
	}

	public void addReply(Annotation reply) {
		replies.add(reply);
	}

	/**
	 * Replies are grouped by state model name, each group's Vector keeping the order in which they
	 * were added.
	 */
	public void addStateReply(String stateModel, Annotation reply) {
		if (stateReplies == null)
			stateReplies = new Hashtable();
		Vector v = (Vector)stateReplies.get(stateModel);
		if (v == null) {
			v = new Vector();
			stateReplies.put(stateModel, v);
		}
		v.add(reply);
	}

	/**
	 * State model to Vector of state replies, or null when there are none.
	 */
	public Hashtable getStateReplies() {
		return stateReplies;
	}

	public Vector getStateReplyList(String stateModel) {
		return stateReplies == null ? null : (Vector)stateReplies.get(stateModel);
	}

	/**
	 * With updateDict set, IRT is pointed at the parent's dictionary; so is an IRT that holds the
	 * parent's name (as FDF and XFDF give it).
	 */
	public void setInReplyTo(Annotation parent, boolean updateDict) {
		inReplyTo = parent;
		// IRT is rewritten only when the parent's dictionary has a reference; otherwise a name
		// string from XFDF stays as it is.
		if ((updateDict || dict.getDirect("IRT") instanceof PdfString) && parent.dict.getRef() != null) //$NON-NLS-1$
			dict.put("IRT", parent.dict.getRef()); //$NON-NLS-1$
	}

	public PopupAnnotation getPopup() throws PdfException {
		// Without a Popup entry, popup stays null and the entry is looked up again on the next
		// call.
		if (popup == null) {
			PdfObject p = dict.get("Popup"); //$NON-NLS-1$
			if (p instanceof PdfDictionary)
				popup = new PopupAnnotation((PdfDictionary)p, mediaTop);
		}
		return popup;
	}

	/**
	 * The AP dictionary, or null.
	 */
	public PdfDictionary getAppearance() throws PdfException {
		PdfObject ap = dict.get("AP"); //$NON-NLS-1$
		return ap instanceof PdfDictionary ? (PdfDictionary)ap : null;
	}

	/**
	 * The normal appearance stream; with several states, the one AS names.
	 */
	protected PdfStream getNormalAppearance() throws PdfException {
		PdfDictionary ap = getAppearance();
		if (ap == null)
			return null;
		PdfObject n = ap.get("N"); //$NON-NLS-1$
		// N may be a dictionary of states: with N << /On s1 /Off s2 >> and AS /Off, s2 is chosen;
		// without AS the result is null.
		if (!(n instanceof PdfStream) && n instanceof PdfDictionary) {
			PdfObject as = dict.get("AS"); //$NON-NLS-1$
			n = as instanceof PdfName ? ((PdfDictionary)n).get(((PdfName)as).getName()) : null;
		}
		return n instanceof PdfStream ? (PdfStream)n : null;
	}

	public boolean canFlatten() throws PdfException {
		// Only a stored normal appearance counts; the appearance paint can generate does not.
		return getNormalAppearance() != null && !isHidden();
	}

	public boolean isPrintable() {
		return (getFlags() & 4) != 0;
	}

	public boolean isHidden() {
		return (getFlags() & 2) != 0;
	}

	int getFlags() {
		PdfObject f = dict.getDirect("F"); //$NON-NLS-1$
		// A missing or non-numeric F counts as no flags set.
		return f instanceof PdfNumber ? f.intValue() : 0;
	}

	public Rectangle2D getBounds() throws PdfException {
		PdfObject r = dict.get("Rect"); //$NON-NLS-1$
		// A missing or short Rect gives an empty rectangle at the origin.
		if (!(r instanceof PdfArray) || ((PdfArray)r).size() < 4)
			return new Rectangle2D.Double();
		PdfArray a = (PdfArray)r;
		double[] v = new double[4];
		for (int i = 0; i < 4; ++i) {
			PdfObject o = a.get(i);
			v[i] = o instanceof PdfNumber ? ((PdfNumber)o).doubleValue() : 0;
		}
		// Corners may come in any order: Rect [100 700 50 650] with mediaTop 792 gives x 50, y 92,
		// width 50 and height 50.
		double x = Math.min(v[0], v[2]);
		double top = Math.max(v[1], v[3]);
		return new Rectangle2D.Double(x, mediaTop - top, Math.abs(v[2] - v[0]), Math.abs(v[3] - v[1]));
	}

	/**
	 * Paints the normal appearance fitted to the bounds; without one, the appearance the dictionary
	 * describes. Hidden and no-view annotations and replies without an appearance are not painted.
	 */
	public void paint(Graphics2D g) throws PdfException {
		// 34 is 2 | 32, the hidden and noview bits of FLAGS; the print bit is not tested here.
		if ((getFlags() & 34) != 0)
			return;
		PdfStream ap = getNormalAppearance();
		// An appearance is generated by AnnotationUtil only for annotations that are not replies.
		if (ap == null && !isReply())
			ap = AnnotationUtil.createAppearance(this);
		if (ap == null)
			return;
		Rectangle2D r = getBounds();
		RenderContext rc = new RenderContext(g);
		PdfObject res = ap.get("Resources"); //$NON-NLS-1$
		// Resources come only from the appearance stream, with no page resources behind them.
		FormObject form = new FormObject(ap, new Resources(null, res instanceof PdfDictionary ? (PdfDictionary)res : null), rc);
		// The BBox through the Matrix is mapped onto the bounds, y up from their lower edge.
		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, r.getHeight());
		// With BBox [0 0 200 100], an identity Matrix and bounds of 100 by 50, the scale is 0.5
		// each way and the BBox corner (200,100) lands at (100,0), the top right of the bounds. A
		// box with no width or height skips the fit and keeps only the flip.
		if (form.getBBox() != null) {
			Rectangle2D box = form.getMatrix().createTransformedShape(form.getBBox()).getBounds2D();
			if (box.getWidth() > 0 && box.getHeight() > 0) {
				at.scale(r.getWidth() / box.getWidth(), r.getHeight() / box.getHeight());
				at.translate(-box.getX(), -box.getY());
			}
		}
		new FormOperation(form, at, null).render(rc);
	}

	/**
	 * Paints the annotation when its print flag is set.
	 */
	public void print(Graphics2D g) throws PdfException {
		if (isPrintable())
			paint(g);
	}

	/**
	 * Adds this annotation's XFDF element to the annots element given as state, with the 0-based
	 * page index given; a reply names its parent in inreplyto. Subtypes XFDF does not carry here
	 * (Link and other non-markup annotations) add nothing.
	 */
	public void applyState(Object state, Integer zoomLevelFactor) throws PdfException {
		PdfObject sub = dict.get("Subtype"); //$NON-NLS-1$
		int type = sub instanceof PdfName ? subtypeIndex(((PdfName)sub).getName()) : -1;
		// A parent that is not an XmlElement, or a subtype outside SUBTYPES, adds nothing.
		if (!(state instanceof XmlElement) || type < 0)
			return;
		// The element name is the lower-case subtype, such as "freetext", which subtypeIndex reads
		// back ignoring case.
		XmlElement node = new XmlElement(SUBTYPES[type].toLowerCase());
		node.setAttribute("page", zoomLevelFactor.toString()); //$NON-NLS-1$
		writeXfdf(dict, node);
		// A missing NM is generated and also stored in the dictionary, so later exports reuse the
		// same name.
		if (node.getAttribute("name") == null) { //$NON-NLS-1$
			dict.put("NM", new PdfString(GeometryUtil.createUniqueName())); //$NON-NLS-1$
			node.setAttribute("name", ((PdfString)dict.get("NM")).getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		PdfObject l = dict.get("L"); //$NON-NLS-1$
		if (l instanceof PdfArray && ((PdfArray)l).size() == 4) {
			// L's four numbers are split into two attributes: [10 20 30 40] gives start "10,20"
			// and end "30,40".
			String[] v = toXfdf(l, "N").split(","); //$NON-NLS-1$ //$NON-NLS-2$
			node.setAttribute("start", v[0] + "," + v[1]); //$NON-NLS-1$ //$NON-NLS-2$
			node.setAttribute("end", v[2] + "," + v[3]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		PdfObject bs = dict.get("BS"); //$NON-NLS-1$
		if (bs instanceof PdfDictionary && ((PdfDictionary)bs).get("W") instanceof PdfNumber) //$NON-NLS-1$
			node.setAttribute("width", toXfdf(((PdfDictionary)bs).get("W"), "N")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PdfObject irt = dict.get("IRT"); //$NON-NLS-1$
		// When IRT gives a dictionary, a generated NM is written into it if it has none, and
		// inreplyto carries that name; an IRT that is still a string, as createDict leaves it, is
		// written back as it is.
		if (irt instanceof PdfDictionary) {
			PdfObject nm = ((PdfDictionary)irt).get("NM"); //$NON-NLS-1$
			if (!(nm instanceof PdfString)) {
				nm = new PdfString(GeometryUtil.createUniqueName());
				((PdfDictionary)irt).put("NM", nm); //$NON-NLS-1$
			}
			node.setAttribute("inreplyto", ((PdfString)nm).getValue()); //$NON-NLS-1$
		} else if (irt instanceof PdfString)
			node.setAttribute("inreplyto", ((PdfString)irt).getValue()); //$NON-NLS-1$
		PdfObject ink = dict.get("InkList"); //$NON-NLS-1$
		if (ink instanceof PdfArray) {
			XmlElement list = new XmlElement("inklist"); //$NON-NLS-1$
			for (int i = 0; i < ((PdfArray)ink).size(); i++) {
				XmlElement g = new XmlElement("gesture"); //$NON-NLS-1$
				// Each stroke is written in point form, "x,y;x,y".
				g.setText(toXfdf(((PdfArray)ink).get(i), "P")); //$NON-NLS-1$
				list.addChild(g);
			}
			node.addChild(list);
		}
		PopupAnnotation popup = getPopup();
		if (popup != null) {
			XmlElement p = new XmlElement("popup"); //$NON-NLS-1$
			// The popup's dictionary goes through the same tables, so its own flags, rect and open
			// state become attributes of the popup element.
			writeXfdf(popup.dict, p);
			node.addChild(p);
		}
		((XmlElement)state).addChild(node);
	}
}
