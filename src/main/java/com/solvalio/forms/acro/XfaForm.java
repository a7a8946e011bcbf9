/*
 * Reads the XFA packets of an AcroForm into one XML tree, either from a single stream or by
 * joining, in order, the streams of an array of names and streams. The datasets element of that
 * tree is cached as the working data. getValue searches it, while loadData and reset change it and
 * then call store, which serializes it back as UTF-8 into the datasets stream. Parsing happens on
 * the first getTemplate call, and the other methods all make that call before they touch root.
 */
package com.solvalio.forms.acro;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.forms.acro.Xml.XmlElement;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The XFA packets of an AcroForm (the XFA entry: one stream, or an array of names and streams).
 */
public class XfaForm {
	private PdfObject xfa;
	/**
	 * The datasets element, or root when there is none; loadData replaces it.
	 */
	private XmlElement template;
	/**
	 * The whole parsed XDP tree; store writes it back when the XFA entry is a single stream.
	 */
	private XmlElement root;

	private XfaForm(PdfObject xfa) {
		this.xfa = xfa;
	}

	/**
	 * Returns null when the form has no XFA entry.
	 */
	public static XfaForm create(PdfDictionary form) throws PdfException {
		PdfObject xfa = form.get("XFA"); //$NON-NLS-1$
		if (xfa instanceof PdfStream || xfa instanceof PdfArray)
			return new XfaForm(xfa);
		return null;
	}

	/**
	 * The datasets packet (xfa:datasets) of the XDP document the packets make up, parsed on first
	 * use; the whole document when it has none.
	 */
	public XmlElement getTemplate() throws IOException {
		if (template == null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (xfa instanceof PdfStream)
					out.write(((PdfStream)xfa).getData());
				else {
					PdfArray a = (PdfArray)xfa;
					// The array alternates name and stream, so odd indices hold the streams;
					// entries that are not streams are skipped.
					for (int i = 1; i < a.size(); i += 2) {
						PdfObject o = a.get(i);
						if (o instanceof PdfStream)
							out.write(((PdfStream)o).getData());
					}
				}
				root = new XmlElement();
				root.read(new ByteArrayInputStream(out.toByteArray()));
				template = root.getChild("xfa:datasets") != null ? root.getChild("xfa:datasets") : root; //$NON-NLS-1$ //$NON-NLS-2$
			} catch (PdfException e) {
				throw new IOException(e.getMessage());
			}
		}
		return template;
	}

	/**
	 * Takes datasets as the form's data and writes them into the packets.
	 */
	public void loadData(XmlElement datasets) throws IOException, PdfException {
		// Parses first so that root is set before store needs it, even though the parsed datasets
		// are replaced on the next line.
		getTemplate();
		template = datasets;
		store();
	}

	/**
	 * Writes the datasets into the datasets stream of the array, or into the document of a single
	 * stream.
	 */
	private void store() throws IOException, PdfException {
		XmlElement e = template;
		PdfObject s = xfa;
		// A single stream holds the whole document, so the new datasets take the old one's place
		// among root's children and root is written.
		if (xfa instanceof PdfStream) {
			Vector c = root.getChildren();
			int i = c.indexOf(root.getChild("xfa:datasets")); //$NON-NLS-1$
			if (i >= 0)
				c.set(i, template);
			e = root;
		} else {
			PdfArray a = (PdfArray)xfa;
			// Only the stream named datasets is rewritten; without such a name, s stays the array
			// and nothing is written.
			for (int i = 1; i < a.size(); i += 2)
				if (a.get(i - 1) instanceof PdfString && "datasets".equals(((PdfString)a.get(i - 1)).getValue())) //$NON-NLS-1$
					s = a.get(i);
		}
		if (s instanceof PdfStream) {
			StringBuffer sb = new StringBuffer();
			e.append(sb);
			((PdfStream)s).setData(sb.toString().getBytes("UTF-8")); //$NON-NLS-1$
		}
	}

	/**
	 * The text of the first data element named after the last part of the field name (without
	 * its [n] index), or null.
	 */
	public String getValue(String fieldName) throws IOException {
		XmlElement data = getTemplate().getChild("xfa:data"); //$NON-NLS-1$
		// For example, form1[0].address[0].city[2] becomes city; a name with no dot is used whole.
		String name = fieldName.substring(fieldName.lastIndexOf('.') + 1).replaceAll("\\[\\d+\\]$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		XmlElement e = data == null ? null : find(data, name);
		return e == null ? null : e.getText();
	}

	/**
	 * Searches depth-first in document order: each child is checked before its own children are
	 * searched.
	 */
	private static XmlElement find(XmlElement e, String name) {
		for (int i = 0; i < e.getChildren().size(); ++i) {
			XmlElement c = (XmlElement)e.getChildren().get(i);
			XmlElement f = name.equals(c.getName()) ? c : find(c, name);
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * Empties each value in xfa:data and writes the datasets into the packets.
	 */
	public void reset() throws PdfException {
		try {
			XmlElement data = getTemplate().getChild("xfa:data"); //$NON-NLS-1$
			if (data != null) {
				clear(data);
				store();
			}
		} catch (IOException e) {
			throw new PdfException(e.getMessage());
		}
	}

	/**
	 * Only leaf elements get empty text; elements with children keep their own text and recurse.
	 */
	private static void clear(XmlElement e) {
		if (e.getChildren().size() == 0)
			e.setText(""); //$NON-NLS-1$
		for (int i = 0; i < e.getChildren().size(); ++i)
			clear((XmlElement)e.getChildren().get(i));
	}
}
