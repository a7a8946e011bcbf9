package com.solvalio.core.annotations.model;

import com.solvalio.core.annotations.AnnotationItem;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.forms.acro.Xml.XmlElement;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.render.RenderContext;
import com.solvalio.render.core.RenderOptions;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One annotation of a page, bound to its dictionary: flags, bounds, appearance, popup and the
 * reply tree. Bounds are in top-down page space, measured from the media top.
 */
public class Annotation implements AnnotationItem {
	protected PdfDictionary dict;
	protected double mediaTop;
	private PopupAnnotation popup;
	private Vector replies = new Vector();
	private Hashtable stateReplies;
	private Annotation inReplyTo;
	private PdfDictionary pageDict;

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
		if ("Popup".equals(subtype)) //$NON-NLS-1$
			return new PopupAnnotation(dict, mediaTop);
		if (dict.getDirect("IRT") != null) //$NON-NLS-1$
			return new ReplyAnnotation(dict, mediaTop);
		if ("Stamp".equals(subtype)) //$NON-NLS-1$
			return new StampAnnotation(dict, mediaTop);
		if (dict.get("AP") != null) //$NON-NLS-1$
			return new FormAnnotation(dict, mediaTop);
		return new OtherAnnotation(dict, mediaTop);
	}

	/**
	 * The annotation dictionary of an XFDF annotation element: Subtype from the element name, Rect,
	 * NM and the contents text. Other entries are not read yet.
	 */
	public static PdfDictionary createDict(XmlElement node) {
		String name = node.getName();
		if (name == null || name.length() == 0)
			return null;
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName(Character.toUpperCase(name.charAt(0)) + name.substring(1))); //$NON-NLS-1$
		String rect = node.getAttribute("rect"); //$NON-NLS-1$
		if (rect != null) {
			PdfArray r = new PdfArray();
			StringTokenizer tok = new StringTokenizer(rect, ", "); //$NON-NLS-1$
			try {
				while (tok.hasMoreTokens())
					r.add(new PdfReal(Double.parseDouble(tok.nextToken())));
				dict.put("Rect", r); //$NON-NLS-1$
			} catch (NumberFormatException e) {
			}
		}
		if (node.getAttribute("name") != null) //$NON-NLS-1$
			dict.put("NM", new PdfString(node.getAttribute("name"))); //$NON-NLS-1$ //$NON-NLS-2$
		XmlElement contents = node.getChild("contents"); //$NON-NLS-1$
		if (contents != null && contents.getText() != null)
			dict.put("Contents", new PdfString(contents.getText())); //$NON-NLS-1$
		return dict;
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
	 * With updateDict set, IRT is pointed at the parent's dictionary.
	 */
	public void setInReplyTo(Annotation parent, boolean updateDict) {
		inReplyTo = parent;
		if (updateDict && parent.dict.getRef() != null)
			dict.put("IRT", parent.dict.getRef()); //$NON-NLS-1$
	}

	public PopupAnnotation getPopup() throws PdfException {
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
		if (!(n instanceof PdfStream) && n instanceof PdfDictionary) {
			PdfObject as = dict.get("AS"); //$NON-NLS-1$
			n = as instanceof PdfName ? ((PdfDictionary)n).get(((PdfName)as).getName()) : null;
		}
		return n instanceof PdfStream ? (PdfStream)n : null;
	}

	public boolean canFlatten() throws PdfException {
		return getNormalAppearance() != null && !isHidden();
	}

	public boolean isPrintable() {
		return (getFlags() & 4) != 0;
	}

	public boolean isHidden() {
		return (getFlags() & 2) != 0;
	}

	private int getFlags() {
		PdfObject f = dict.getDirect("F"); //$NON-NLS-1$
		return f instanceof PdfNumber ? f.intValue() : 0;
	}

	public Rectangle2D getBounds() throws PdfException {
		PdfObject r = dict.get("Rect"); //$NON-NLS-1$
		if (!(r instanceof PdfArray) || ((PdfArray)r).size() < 4)
			return new Rectangle2D.Double();
		PdfArray a = (PdfArray)r;
		double[] v = new double[4];
		for (int i = 0; i < 4; ++i) {
			PdfObject o = a.get(i);
			v[i] = o instanceof PdfNumber ? ((PdfNumber)o).doubleValue() : 0;
		}
		double x = Math.min(v[0], v[2]);
		double top = Math.max(v[1], v[3]);
		return new Rectangle2D.Double(x, mediaTop - top, Math.abs(v[2] - v[0]), Math.abs(v[3] - v[1]));
	}

	/**
	 * Appearances are not drawn yet.
	 */
	public void paint(Graphics2D g) throws PdfException {
	}

	/**
	 * Paints the annotation when its print flag is set.
	 */
	public void print(Graphics2D g) throws PdfException {
		if (isPrintable())
			paint(g);
	}

	/**
	 * Review states are not applied yet.
	 */
	public void applyState(Object state, Integer zoomLevelFactor) throws PdfException {
	}
}
