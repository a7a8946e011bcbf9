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
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.FdfWriter;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.render.core.RenderOptions;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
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
	protected FormField parent;
	protected PdfDictionary dict;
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
		PdfObject k = dict.get("Kids"); //$NON-NLS-1$
		PdfArray kids = k instanceof PdfArray ? (PdfArray)k : null;
		boolean group = false;
		for (int i = 0; kids != null && i < kids.size(); ++i) {
			PdfObject kid = kids.get(i);
			if (kid instanceof PdfDictionary && isField((PdfDictionary)kid))
				group = true;
		}

		String type = null;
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

		if (kids == null) {
			if (isWidget(dict))
				field.widgets.add(field.newWidget(dict));
			return field;
		}

		for (int i = 0; i < kids.size(); ++i) {
			PdfObject kid = kids.get(i);
			if (!(kid instanceof PdfDictionary) || field.isAncestor((PdfDictionary)kid))
				continue;
			PdfDictionary kd = (PdfDictionary)kid;
			if (isField(kd)) {
				PdfObjectRef ref = kd.getRef();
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
		PdfDictionary dict = new PdfDictionary();
		dict.put("FT", new PdfName("Tx")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("T", new PdfString(name)); //$NON-NLS-1$
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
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
		return kid.getDirect("T") != null || !isWidget(kid); //$NON-NLS-1$
	}

	private static String getType(PdfDictionary d) throws PdfException {
		PdfObject ft = d.get("FT"); //$NON-NLS-1$
		return ft instanceof PdfName ? ((PdfName)ft).getName() : null;
	}

	private boolean isAncestor(PdfDictionary d) {
		for (FormField f = this; f != null; f = f.parent)
			if (f.dict == d)
				return true;
		return false;
	}

	private WidgetAnnotation newWidget(PdfDictionary d) {
		PdfObject f = d.getDirect("F"); //$NON-NLS-1$
		if (f instanceof PdfNumber && (f.intValue() & 1) != 0)
			return new InvisibleAnnotation(d, this);
		return new WidgetAnnotation(d, this);
	}

	/**
	 * The widget with this object number and generation in the subtree of field, or null.
	 */
	public static WidgetAnnotation findWidget(FormField field, int objNum, int gen) {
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
		PdfObject v = dict.getDirect("V"); //$NON-NLS-1$
		if (v instanceof PdfString)
			return ((PdfString)v).getValue();
		if (v instanceof PdfName)
			return ((PdfName)v).getName();
		return null;
	}

	/**
	 * A field is exported when exportAll is set or it, or one of its children, has a value.
	 */
	public boolean isExported(boolean exportAll) {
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
		if (!isExported(exportAll) || getFieldName() == null)
			return;
		XmlElement el = new XmlElement(getFieldName());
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
		if (getFieldName() != null)
			writer.writeText("/T " + new PdfString(getFieldName()) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		PdfObject v = dict.getDirect("V"); //$NON-NLS-1$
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
		if (v instanceof PdfString || v instanceof PdfName)
			dict.put("V", v); //$NON-NLS-1$
		PdfObject k = fdfField.get("Kids"); //$NON-NLS-1$
		if (!(k instanceof PdfArray))
			return;
		PdfArray kids = (PdfArray)k;
		for (int i = 0; i < kids.size(); ++i) {
			PdfObject kid = kids.get(i);
			if (!(kid instanceof PdfDictionary))
				continue;
			PdfObject t = ((PdfDictionary)kid).get("T"); //$NON-NLS-1$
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
			dict.put("V", new PdfString(value.getText())); //$NON-NLS-1$
		Vector nested = el.getChildrenNamed(AcroForm.FIELD);
		for (int i = 0; i < nested.size(); ++i) {
			XmlElement n = (XmlElement)nested.get(i);
			FormField child = getChild(n.getAttribute(AcroForm.NAME));
			if (child != null)
				child.readXml(n);
		}
	}

	private FormField getChild(String name) {
		for (int i = 0; name != null && i < children.size(); ++i) {
			FormField f = (FormField)children.get(i);
			if (name.equals(f.getFieldName()))
				return f;
		}
		return null;
	}

	/**
	 * XFA data is not bound to fields yet.
	 */
	public void readXfa(XfaForm xfa) throws PdfException {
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
		for (int i = 0; i < children.size(); ++i)
			((FormField)children.get(i)).reset();
	}
}
