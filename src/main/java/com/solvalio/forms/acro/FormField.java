/*
 * Models an AcroForm field tree over the PDF field dictionaries. create walks Kids recursively,
 * splitting them into child fields and widget annotations, and the resulting parent links let
 * inherited entries (FT, DA, Ff, Opt, Q) and full names be looked up upward. Values live in V:
 * setValue, reset and the FDF, XFDF and XFA readers all go through V and then updateAppearance,
 * which sets AS on button widgets and rebuilds text and choice appearances with createAppearance.
 * writeFdf, writeXfdf and writeXml walk the same tree outward, and the owning form supplies the
 * default appearance and resources.
 */
package com.solvalio.forms.acro;

import com.solvalio.core.annotations.model.InvisibleAnnotation;
import com.solvalio.core.annotations.model.WidgetAnnotation;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.forms.acro.Xml.XmlElement;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.FdfWriter;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.render.core.RenderOptions;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One field of an AcroForm, bound to its dictionary: its name, its child fields and its widgets.
 * The value is the V entry of the field's own dictionary.
 */
public class FormField {
	/**
	 * The form the field belongs to.
	 */
	AcroForm owner;
	/**
	 * Parent field, or null for a root; used for inheritance, full names and the ancestor check in
	 * create.
	 */
	protected FormField parent;
	protected PdfDictionary dict;
	/**
	 * children holds FormField objects and widgets holds WidgetAnnotation objects, filled by
	 * create. getChildren and getWidgets return these same vectors, so changes made by callers
	 * affect the field.
	 */
	private Vector children = new Vector();
	private Vector widgets = new Vector();

	FormField(AcroForm owner, FormField parent, PdfDictionary dict) {
		this.owner = owner;
		this.parent = parent;
		this.dict = dict;
	}

	/**
	 * Builds a field and its subtree from the field dictionary. A field with child fields is a
	 * FieldGroup; otherwise the field type (FT, inherited) picks TextField, SignatureField or
	 * FormField. Kids that are widgets without a name of their own become the field's widgets; a
	 * field without Kids that is itself a widget is its own widget.
	 */
	public static FormField create(AcroForm owner, FormField parent, PdfDictionary dict, Resources res, RenderContext ctx,
			int objNum, int genNum, boolean users, RenderOptions ro) throws PdfException {
		// A Kids entry that is not an array is treated like no Kids.
		PdfObject k = dict.get("Kids"); //$NON-NLS-1$
		PdfArray kids = k instanceof PdfArray ? (PdfArray)k : null;
		boolean group = false;
		// One field-like kid is enough to make this a group, even when the other kids are plain
		// widgets.
		for (int i = 0; kids != null && i < kids.size(); ++i) {
			PdfObject kid = kids.get(i);
			if (kid instanceof PdfDictionary && isField((PdfDictionary)kid))
				group = true;
		}

		String type = null;
		// Walks up to the nearest ancestor that has FT; this dictionary's own FT then overrides
		// it.
		for (FormField p = parent; type == null && p != null; p = p.parent)
			type = getType(p.dict);
		if (getType(dict) != null)
			type = getType(dict);

		FormField field;
		if (group)
			field = new FieldGroup(owner, parent, dict);
		else if ("Tx".equals(type)) //$NON-NLS-1$
			field = new TextField(owner, parent, dict);
		else if ("Sig".equals(type)) //$NON-NLS-1$
			field = new SignatureField(owner, parent, dict);
		else
			field = new FormField(owner, parent, dict);

		// A field without Kids that is not a widget ends up with no widgets.
		if (kids == null) {
			if (isWidget(dict))
				field.widgets.add(field.newWidget(dict));
			return field;
		}

		for (int i = 0; i < kids.size(); ++i) {
			PdfObject kid = kids.get(i);
			// Skipping a kid that is this field's or an ancestor's dictionary stops a cyclic Kids
			// chain from recursing without end; kids that are not dictionaries are skipped too.
			if (!(kid instanceof PdfDictionary) || field.isAncestor((PdfDictionary)kid))
				continue;
			PdfDictionary kd = (PdfDictionary)kid;
			if (isField(kd)) {
				PdfObjectRef ref = kd.getRef();
				// A direct kid has no reference and passes 0 for object and generation.
				FormField child = create(owner, field, kd, res, ctx, ref == null ? 0 : ref.getObjectNumber(),
						ref == null ? 0 : ref.getGeneration(), users, ro);
				if (child != null)
					field.children.add(child);
			}
			else
				field.widgets.add(field.newWidget(kd));
		}
		return field;
	}

	/**
	 * A new text field named name with one widget at bounds (top-down page space); it is not yet
	 * part of the form.
	 */
	public static FormField create(AcroForm owner, FormField parent, String name, Rectangle2D bounds, double mediaTop,
			int rotation) throws PdfException {
		// The one dictionary is both the field and its only widget, so the same dict is given to
		// newWidget.
		PdfDictionary dict = new PdfDictionary();
		dict.put("FT", new PdfName("Tx")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("T", new PdfString(name)); //$NON-NLS-1$
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
		// F 4 is the PDF print flag with bit 1 (invisible) clear, so newWidget makes a plain
		// WidgetAnnotation.
		dict.put("F", new PdfNumber(4)); //$NON-NLS-1$
		FormField field = new TextField(owner, parent, dict);
		WidgetAnnotation w = field.newWidget(dict);
		w.setMediaTop(mediaTop);
		w.setRectangle(bounds);
		field.widgets.add(w);
		return field;
	}

	private static boolean isWidget(PdfDictionary d) {
		PdfObject sub = d.getDirect("Subtype"); //$NON-NLS-1$
		return sub != null && sub.isName("Widget"); //$NON-NLS-1$
	}

	/**
	 * A kid is a field when it has a name of its own or is not a widget.
	 */
	private static boolean isField(PdfDictionary kid) {
		// A kid with a name is always a field; an unnamed kid is a field only when it lacks
		// Subtype Widget.
		return kid.getDirect("T") != null || !isWidget(kid); //$NON-NLS-1$
	}

	/**
	 * The field type (FT), inherited from the parents, or null.
	 */
	String getFieldType() throws PdfException {
		// Same upward walk as in create, starting at this field, so a child's own FT wins over its
		// parents'.
		for (FormField f = this; f != null; f = f.parent)
			if (getType(f.dict) != null)
				return getType(f.dict);
		return null;
	}

	/**
	 * Returns the value from the first dictionary on the parent chain that has the key, checking
	 * this field first; used for DA, Ff, Opt and Q.
	 */
	private PdfObject inherited(String key) throws PdfException {
		for (FormField f = this; f != null; f = f.parent)
			if (f.dict.get(key) != null)
				return f.dict.get(key);
		return null;
	}

	private static String getType(PdfDictionary d) throws PdfException {
		PdfObject ft = d.get("FT"); //$NON-NLS-1$
		return ft instanceof PdfName ? ((PdfName)ft).getName() : null;
	}

	/**
	 * Compares by identity: a different dictionary object with the same entries is not an
	 * ancestor.
	 */
	private boolean isAncestor(PdfDictionary d) {
		for (FormField f = this; f != null; f = f.parent)
			if (f.dict == d)
				return true;
		return false;
	}

	private WidgetAnnotation newWidget(PdfDictionary d) {
		PdfObject f = d.getDirect("F"); //$NON-NLS-1$
		// Bit 1 of F is the PDF invisible flag, so F 5 (invisible plus print) also gives an
		// InvisibleAnnotation.
		if (f instanceof PdfNumber && (f.intValue() & 1) != 0)
			return new InvisibleAnnotation(d, this);
		return new WidgetAnnotation(d, this);
	}

	/**
	 * The widget with this object number and generation in the subtree of field, or null.
	 */
	public static WidgetAnnotation findWidget(FormField field, int objNum, int gen) {
		// Depth first, with this field's own widgets before any child's, and the first match wins.
		// Widgets without a reference never match.
		for (int i = 0; i < field.widgets.size(); ++i) {
			WidgetAnnotation w = (WidgetAnnotation)field.widgets.get(i);
			PdfObjectRef ref = w.getDictionary().getRef();
			if (ref != null && ref.getObjectNumber() == objNum && ref.getGeneration() == gen)
				return w;
		}
		for (int i = 0; i < field.children.size(); ++i) {
			WidgetAnnotation w = findWidget((FormField)field.children.get(i), objNum, gen);
			if (w != null)
				return w;
		}
		return null;
	}

	public PdfDictionary getDict() {
		return dict;
	}

	/**
	 * The partial name (T), or null.
	 */
	public String getFieldName() {
		PdfObject t = dict.getDirect("T"); //$NON-NLS-1$
		return t instanceof PdfString ? ((PdfString)t).getValue() : null;
	}

	public void setName(String name) {
		dict.put("T", new PdfString(name)); //$NON-NLS-1$
	}

	/**
	 * The fully qualified name: the parent's name and this field's T, joined by a period.
	 */
	public String getName() {
		// A field without T passes its parent's name through: a parent a, a nameless child and
		// that child's kid b give a.b. With no names at all the result is null.
		String t = getFieldName();
		String p = parent == null ? null : parent.getName();
		if (p == null)
			return t;
		return t == null ? p : p + "." + t; //$NON-NLS-1$
	}

	/**
	 * The mapping name (TM), or null.
	 */
	public String getMappingName() {
		PdfObject tm = dict.getDirect("TM"); //$NON-NLS-1$
		return tm instanceof PdfString ? ((PdfString)tm).getValue() : null;
	}

	/**
	 * The child fields; empty, never null, for a terminal field.
	 */
	public Vector getChildren() {
		return children;
	}

	public boolean hasKids() {
		return children.size() > 0;
	}

	/**
	 * Appends every descendant field, depth first.
	 */
	public void collectChildren(Vector v) {
		// Each parent comes before its own descendants: for children b (with child d) and c, v
		// gets b, d, c.
		for (int i = 0; i < children.size(); ++i) {
			FormField f = (FormField)children.get(i);
			v.add(f);
			f.collectChildren(v);
		}
	}

	public boolean hasWidgets() {
		return widgets.size() > 0;
	}

	/**
	 * The WidgetAnnotations of this field.
	 */
	public Vector getWidgets() {
		return widgets;
	}

	/**
	 * Puts this field and its descendants into names under their fully qualified names.
	 */
	public void registerFields(Hashtable names) {
		// Nameless fields are skipped, but their children are still registered; a later field with
		// the same full name replaces the earlier one.
		String name = getName();
		if (name != null)
			names.put(name, this);
		for (int i = 0; i < children.size(); ++i)
			((FormField)children.get(i)).registerFields(names);
	}

	public Hashtable getNamedFields() {
		Hashtable names = new Hashtable();
		registerFields(names);
		return names;
	}

	/**
	 * The value as text: a string or a name, or null.
	 */
	String getValueString() {
		// Any other V type, or no V, gives null.
		PdfObject v = dict.getDirect("V"); //$NON-NLS-1$
		if (v instanceof PdfString)
			return ((PdfString)v).getValue();
		if (v instanceof PdfName)
			return ((PdfName)v).getName();
		return null;
	}

	/**
	 * Sets V: a name for a button (its on state, or Off), a string otherwise; the widgets'
	 * appearances follow the new value.
	 */
	public void setValue(String value) throws PdfException {
		// The type is looked up through the parents, so a kid of a Btn field also gets a name.
		if ("Btn".equals(getFieldType())) //$NON-NLS-1$
			dict.put("V", new PdfName(value)); //$NON-NLS-1$
		else
			dict.put("V", new PdfString(value)); //$NON-NLS-1$
		// Only this field's own widgets are updated, not those of child fields.
		updateAppearance();
	}

	/**
	 * Brings each widget's look in line with V: a button widget shows the state V names when it
	 * has one (AS), else Off; a text or choice widget gets a new normal appearance drawing the value.
	 */
	void updateAppearance() throws PdfException {
		String type = getFieldType();
		String v = getValueString();
		for (int i = 0; i < widgets.size(); ++i) {
			PdfDictionary wd = ((WidgetAnnotation)widgets.get(i)).getDictionary();
			PdfObject ap = wd.get("AP"); //$NON-NLS-1$
			PdfObject n = ap instanceof PdfDictionary ? ((PdfDictionary)ap).get("N") : null; //$NON-NLS-1$
			if ("Btn".equals(type)) { //$NON-NLS-1$
				// A button is on only when its normal appearance dictionary has a state named v: V
				// Yes with N states Yes and Off sets AS to Yes, while V Maybe sets Off.
				boolean on = v != null && n instanceof PdfDictionary && ((PdfDictionary)n).get(v) != null;
				wd.put("AS", new PdfName(on ? v : "Off")); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("Tx".equals(type) || "Ch".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
				PdfStream s = createAppearance(wd, v, "Ch".equals(type)); //$NON-NLS-1$
				// The new stream is added through the owner of the widget's reference, or of the
				// form dictionary's reference when the widget is direct. With neither, or with no
				// usable Rect, the appearance is left unchanged.
				PdfObjectRef ref = wd.getRef() != null ? wd.getRef() : owner.getAcroForm().getRef();
				if (s != null && ref != null) {
					PdfDictionary nap = new PdfDictionary();
					// The new AP holds only N.
					nap.put("N", ref.getOwner().addObject(s)); //$NON-NLS-1$
					wd.put("AP", nap); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * A form XObject the size of the widget's Rect showing the value in the font, size and colour
	 * of DA (a size of 0 fits the height) aligned by Q; a list box shows its options, the chosen
	 * one highlighted.
	 */
	private PdfStream createAppearance(PdfDictionary wd, String v, boolean choice) throws PdfException {
		PdfObject r = wd.get("Rect"); //$NON-NLS-1$
		// A missing or short Rect gives null, which updateAppearance treats as no change.
		if (!(r instanceof PdfArray) || ((PdfArray)r).size() < 4)
			return null;
		double[] q = new double[4];
		for (int i = 0; i < 4; ++i)
			q[i] = ((PdfNumber)((PdfArray)r).get(i)).doubleValue();
		// Absolute differences make either corner order work: a Rect of 100 50 20 10 gives 80 by
		// 40.
		double w = Math.abs(q[2] - q[0]), h = Math.abs(q[3] - q[1]);
		PdfObject da = wd.get("DA"); //$NON-NLS-1$
		if (da == null)
			da = inherited("DA"); //$NON-NLS-1$
		// DA is looked up on the widget, then up the field chain, then on the form; with none, the
		// defaults below stay: Helv, 0 g and automatic size.
		String daText = da instanceof PdfString ? ((PdfString)da).getValue() : owner.getDefaultAppearance();
		String font = "Helv", color = "0 g"; //$NON-NLS-1$ //$NON-NLS-2$
		double size = 0;
		// DA is read as whitespace-separated tokens, so /Helv 12 Tf 0 0 1 rg gives font Helv, size
		// 12 and colour 0 0 1 rg. The last Tf and the last colour operator win.
		String[] t = (daText == null ? "" : daText).trim().split("\\s+"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < t.length; ++i) {
			if ("Tf".equals(t[i]) && i >= 2) { //$NON-NLS-1$
				// substring(1) drops the leading slash of the font name.
				font = t[i - 2].substring(1);
				size = Double.parseDouble(t[i - 1]);
			} else if (("g".equals(t[i]) || "rg".equals(t[i]) || "k".equals(t[i])) && i >= 1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// g takes one operand, rg three and k four; the operator itself is kept in color.
				int c = "g".equals(t[i]) ? 1 : "rg".equals(t[i]) ? 3 : 4; //$NON-NLS-1$ //$NON-NLS-2$
				StringBuffer sb = new StringBuffer();
				for (int j = i - c; j <= i; ++j)
					sb.append(t[j]).append(j < i ? " " : ""); //$NON-NLS-1$ //$NON-NLS-2$
				color = sb.toString();
			}
		}
		PdfObject ff = inherited("Ff"); //$NON-NLS-1$
		int flags = ff instanceof PdfNumber ? ff.intValue() : 0;
		Vector lines = new Vector();
		int selected = -1;
		PdfObject opt = inherited("Opt"); //$NON-NLS-1$
		// When Ff lacks 131072, the PDF combo-box flag, all options are listed. Opt entries are
		// strings or [export, shown] pairs, and the entry whose export string equals v is
		// highlighted.
		if (choice && (flags & 131072) == 0 && opt instanceof PdfArray) {
			// A list box: every option's display text, one line each.
			PdfArray a = (PdfArray)opt;
			for (int i = 0; i < a.size(); ++i) {
				PdfObject o = a.get(i);
				PdfObject shown = o instanceof PdfArray && ((PdfArray)o).size() > 1 ? ((PdfArray)o).get(1) : o;
				PdfObject export = o instanceof PdfArray ? ((PdfArray)o).get(0) : o;
				if (v != null && export instanceof PdfString && v.equals(((PdfString)export).getValue()))
					selected = i;
				lines.add(shown instanceof PdfString ? ((PdfString)shown).getValue() : ""); //$NON-NLS-1$
			}
		} else if (v != null) {
			String shown = v;
			// A text field or combo box shows the value as it is, except that a choice value
			// matching an export string is replaced by that option's display text.
			for (int i = 0; choice && opt instanceof PdfArray && i < ((PdfArray)opt).size(); ++i) {
				PdfObject o = ((PdfArray)opt).get(i);
				if (o instanceof PdfArray && ((PdfArray)o).size() > 1 && v.equals(((PdfString)((PdfArray)o).get(0)).getValue()))
					shown = ((PdfString)((PdfArray)o).get(1)).getValue();
			}
			// With 4096, the PDF multiline flag, the value is split at CRLF, CR or LF.
			String[] parts = (flags & 4096) != 0 ? shown.split("\r\n|\r|\n") : new String[] {shown}; //$NON-NLS-1$
			for (int i = 0; i < parts.length; ++i)
				lines.add(parts[i]);
		}
		if (size <= 0)
			size = Math.max(4, Math.min(12, lines.size() > 1 ? 12 : h * 0.7));
		// Line spacing is 115% of the size: size 12 gives 13.8.
		double lead = size * 1.15;
		PdfObject qv = inherited("Q"); //$NON-NLS-1$
		// Q 1 centres and Q 2 right-aligns; 0 or any other value aligns left.
		int align = qv instanceof PdfNumber ? qv.intValue() : 0;
		// Widths are measured with the AWT SansSerif face at 1000 units and scaled by size/1000,
		// so a string measuring 2500 is 25 points wide at size 10.
		Font awt = new Font("SansSerif", Font.PLAIN, 1000); //$NON-NLS-1$
		FontRenderContext frc = new FontRenderContext(null, false, false);
		// The content is marked /Tx BMC ... EMC and clipped to the box inset by 1 on each side.
		StringBuffer s = new StringBuffer("/Tx BMC q 1 1 ").append(n(w - 2)).append(' ').append(n(h - 2)).append(" re W n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		if (selected >= 0)
			s.append("0.6 0.75 0.9 rg 1 ").append(n(h - 1 - lead * (selected + 1))).append(' ').append(n(w - 2)).append(' ').append(n(lead)).append(" re f\n"); //$NON-NLS-1$ //$NON-NLS-2$
		s.append("BT ").append(color).append(" /").append(font).append(' ').append(n(size)).append(" Tf\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// One line sits in the middle of the height; several run down from the top.
		double y = lines.size() > 1 || selected >= 0 ? h - 1 - size : (h - size * 0.7) / 2;
		for (int i = 0; i < lines.size(); ++i, y -= lead) {
			String line = (String)lines.get(i);
			double tw = awt.getStringBounds(line, frc).getWidth() * size / 1000;
			// Left-aligned text starts 2 in from the left; right-aligned text ends 2 from the
			// right edge.
			double x = align == 1 ? (w - tw) / 2 : align == 2 ? w - 2 - tw : 2;
			// Tm sets each line's absolute position, so a line does not depend on the position of
			// the one before.
			s.append("1 0 0 1 ").append(n(x)).append(' ').append(n(y)).append(" Tm ").append(new PdfString(line)).append(" Tj\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		s.append("ET Q EMC"); //$NON-NLS-1$
		PdfStream stream = new PdfStream();
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfReal(w));
		bbox.add(new PdfReal(h));
		stream.put("BBox", bbox); //$NON-NLS-1$
		stream.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfDictionary fonts = new PdfDictionary();
		PdfDictionary dr = owner == null ? null : owner.getDefaultResources();
		PdfObject drFonts = dr == null ? null : dr.get("Font"); //$NON-NLS-1$
		// The font comes from the form's DR under the DA font name; without one, a Helvetica
		// WinAnsi font is made under that same name, so the Tf name always resolves in Resources.
		PdfObject f = drFonts instanceof PdfDictionary ? ((PdfDictionary)drFonts).getDirect(font) : null;
		if (f == null) {
			PdfDictionary helv = new PdfDictionary();
			helv.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			helv.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			helv.put("BaseFont", new PdfName("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
			helv.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
			f = helv;
		}
		fonts.put(font, f);
		PdfDictionary res = new PdfDictionary();
		res.put("Font", fonts); //$NON-NLS-1$
		stream.put("Resources", res); //$NON-NLS-1$
		// getBytes with ISO-8859-1 writes one byte per char; chars outside that range become '?'.
		stream.setData(s.toString().getBytes(StandardCharsets.ISO_8859_1));
		return stream;
	}

	private static String n(double d) {
		return new PdfReal(d).toString();
	}

	/**
	 * A field is exported when exportAll is set or it, or one of its children, has a value.
	 */
	public boolean isExported(boolean exportAll) {
		// Only a direct V counts. Children are asked with exportAll false, so any descendant with
		// a value exports the whole branch.
		if (exportAll || dict.getDirect("V") != null) //$NON-NLS-1$
			return true;
		for (int i = 0; i < children.size(); ++i)
			if (((FormField)children.get(i)).isExported(false))
				return true;
		return false;
	}

	/**
	 * Appends a field element (name, value and nested fields) to the XFDF fields element.
	 */
	public void writeXfdf(XmlElement parentEl) {
		XmlElement el = new XmlElement(AcroForm.FIELD);
		// Only the partial name is written, since the nesting of elements carries the parents'
		// names.
		el.setAttribute(AcroForm.NAME, getFieldName());
		String v = getValueString();
		if (v != null) {
			XmlElement value = new XmlElement(AcroForm.VALUE);
			value.setText(v);
			el.addChild(value);
		}
		for (int i = 0; i < children.size(); ++i)
			((FormField)children.get(i)).writeXfdf(el);
		parentEl.addChild(el);
	}

	/**
	 * Appends an element named after the field, holding its value or its children.
	 */
	public void writeXml(XmlElement parentEl, boolean exportAll) throws IOException {
		// A nameless field is left out together with its subtree.
		if (!isExported(exportAll) || getFieldName() == null)
			return;
		XmlElement el = new XmlElement(getFieldName());
		// A group gives nested elements and no text; a terminal field gives its value, or empty
		// text when it has none.
		if (hasKids()) {
			for (int i = 0; i < children.size(); ++i)
				((FormField)children.get(i)).writeXml(el, exportAll);
		}
		else
			el.setText(getValueString() == null ? "" : getValueString()); //$NON-NLS-1$
		parentEl.addChild(el);
	}

	/**
	 * Writes the entries of this field's FDF dictionary: T, V and the Kids of child fields.
	 */
	public void writeFdf(FdfWriter writer) throws IOException, PdfException {
		// Writes bare dictionary entries: the caller supplies the enclosing << >> for this field,
		// as this method does for each kid.
		if (getFieldName() != null)
			writer.writeText("/T " + new PdfString(getFieldName()) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		PdfObject v = dict.getDirect("V"); //$NON-NLS-1$
		// Only string and name values are written, in the PDF syntax their toString gives.
		if (v instanceof PdfString || v instanceof PdfName)
			writer.writeText("/V " + v + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		if (hasKids()) {
			writer.writeText("/Kids ["); //$NON-NLS-1$
			for (int i = 0; i < children.size(); ++i) {
				writer.writeText("<<"); //$NON-NLS-1$
				((FormField)children.get(i)).writeFdf(writer);
				writer.writeText(">>"); //$NON-NLS-1$
			}
			writer.writeText("]\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Takes V from the FDF field dictionary, and the values of its named Kids.
	 */
	public void readFdf(PdfDictionary fdfField) throws PdfException {
		PdfObject v = fdfField.get("V"); //$NON-NLS-1$
		// setValue re-types the value by field type, so a string V for a button becomes a name.
		if (v instanceof PdfString)
			setValue(((PdfString)v).getValue());
		else if (v instanceof PdfName)
			setValue(((PdfName)v).getName());
		PdfObject k = fdfField.get("Kids"); //$NON-NLS-1$
		if (!(k instanceof PdfArray))
			return;
		PdfArray kids = (PdfArray)k;
		for (int i = 0; i < kids.size(); ++i) {
			PdfObject kid = kids.get(i);
			if (!(kid instanceof PdfDictionary))
				continue;
			PdfObject t = ((PdfDictionary)kid).get("T"); //$NON-NLS-1$
			// Kids are matched by partial name among the direct children; unmatched or nameless
			// kids are ignored.
			FormField child = t instanceof PdfString ? getChild(((PdfString)t).getValue()) : null;
			if (child != null)
				child.readFdf((PdfDictionary)kid);
		}
	}

	/**
	 * Takes the value element's text of an XFDF field element, and the values of its nested
	 * fields.
	 */
	public void readXml(XmlElement el) throws PdfException {
		XmlElement value = el.getChild(AcroForm.VALUE);
		if (value != null && value.getText() != null)
			setValue(value.getText());
		Vector nested = el.getChildrenNamed(AcroForm.FIELD);
		for (int i = 0; i < nested.size(); ++i) {
			XmlElement n = (XmlElement)nested.get(i);
			// Same matching as readFdf: by partial name among this field's direct children.
			FormField child = getChild(n.getAttribute(AcroForm.NAME));
			if (child != null)
				child.readXml(n);
		}
	}

	private FormField getChild(String name) {
		// A null name matches nothing; when partial names repeat, the first child wins.
		for (int i = 0; name != null && i < children.size(); ++i) {
			FormField f = (FormField)children.get(i);
			if (name.equals(f.getFieldName()))
				return f;
		}
		return null;
	}

	/**
	 * Takes the value the XFA data holds for a terminal field, when it holds one.
	 */
	public void readXfa(XfaForm xfa) throws PdfException {
		try {
			// Only terminal fields that have a full name are looked up, by that name; a group
			// takes no value itself.
			String v = hasKids() || getName() == null ? null : xfa.getValue(getName());
			if (v != null)
				setValue(v);
		} catch (IOException e) {
			// The IOException's message is kept, but not its cause.
			throw new PdfException(e.getMessage());
		}
	}

	/**
	 * Restores the default value (DV), or removes the value when there is none, here and in the
	 * children.
	 */
	public void reset() throws PdfException {
		PdfObject dv = dict.getDirect("DV"); //$NON-NLS-1$
		if (dv != null)
			dict.put("V", dv); //$NON-NLS-1$
		else
			dict.remove("V"); //$NON-NLS-1$
		updateAppearance();
		// Children are reset after the parent, and each one rebuilds its own widgets' appearances.
		for (int i = 0; i < children.size(); ++i)
			((FormField)children.get(i)).reset();
	}
}
