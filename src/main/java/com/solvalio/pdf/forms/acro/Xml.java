/*
 * Parses a whole XML document with the platform DOM parser into a tree of XmlElement objects, and
 * writes such a tree back out as a UTF-8 document. read replaces the receiving element's contents
 * with the document root, and load walks the DOM recursively, copying tag names, attributes in the
 * order the DOM's attribute map lists them and, for leaf elements only, their joined text. append
 * walks the tree the same way to write it, escaping attribute values and text. Parse failures
 * other than I/O surface as XmlException.
 */
package com.solvalio.pdf.forms.acro;

import com.solvalio.pdf.PdfException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The small XML tree the form data formats (XFDF, XDP, plain XML data) are read into and written
 * from.
 */
public class Xml {

	/**
	 * Thrown when a document is not well-formed XML.
	 */
	public static class XmlException extends PdfException {
		private static final long serialVersionUID = 1L;

		public XmlException(String message) {
			super(message);
		}
	}

	/**
	 * One element: its name, attributes in document order, child elements and text.
	 */
	public static class XmlElement {
		private String name;
		/**
		 * Parallel lists: the value for attrNames entry i is attrValues entry i, and setAttribute
		 * keeps them the same length.
		 */
		private Vector attrNames = new Vector();
		private Vector attrValues = new Vector();
		private Vector children = new Vector();
		/**
		 * Null unless set, or unless the element was loaded with no child elements; null text with
		 * no children makes append write a self-closing tag.
		 */
		private String text;

		public XmlElement() {
		}

		public XmlElement(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setAttribute(String key, String value) {
			// A repeated key overwrites the value in place, so the attribute keeps its first
			// position in the output.
			int i = attrNames.indexOf(key);
			if (i >= 0)
				attrValues.set(i, value);
			else {
				attrNames.add(key);
				attrValues.add(value);
			}
		}

		/**
		 * Returns null when the attribute is absent.
		 */
		public String getAttribute(String key) {
			int i = attrNames.indexOf(key);
			return i >= 0 ? (String)attrValues.get(i) : null;
		}

		public void addChild(XmlElement child) {
			children.add(child);
		}

		/**
		 * The live list, not a copy: changes made through it alter this element.
		 */
		public Vector getChildren() {
			return children;
		}

		/**
		 * The first child element with this name, or null.
		 */
		public XmlElement getChild(String name) {
			// Linear scan in child order, so among children sharing a name the earliest one wins.
			for (int i = 0; i < children.size(); ++i) {
				XmlElement e = (XmlElement)children.get(i);
				if (name.equals(e.name))
					return e;
			}
			return null;
		}

		public Vector getChildrenNamed(String name) {
			Vector v = new Vector();
			for (int i = 0; i < children.size(); ++i) {
				XmlElement e = (XmlElement)children.get(i);
				if (name.equals(e.name))
					v.add(e);
			}
			return v;
		}

		public void read(File file) throws IOException, XmlException {
			// The stream is closed even when parsing fails.
			InputStream in = new FileInputStream(file);
			try {
				read(in);
			} finally {
				in.close();
			}
		}

		/**
		 * Replaces this element by the root element of the document read from in.
		 */
		public void read(InputStream in) throws IOException, XmlException {
			Element root;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				// Entity references that the parser keeps as reference nodes are neither elements
				// nor text, so load leaves out their content.
				f.setExpandEntityReferences(false);
				root = f.newDocumentBuilder().parse(in).getDocumentElement();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new XmlException(e.getMessage());
			}
			// The old contents must go first, because load appends attributes and children rather
			// than replacing them.
			attrNames.clear();
			attrValues.clear();
			children.clear();
			load(root);
		}

		private void load(Element e) {
			name = e.getTagName();
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; i < attrs.getLength(); ++i) {
				Attr a = (Attr)attrs.item(i);
				setAttribute(a.getName(), a.getValue());
			}
			// Text and CDATA pieces are joined in order, so 'a' then a CDATA 'b' gives 'ab';
			// comments and processing instructions are skipped.
			StringBuffer sb = new StringBuffer();
			NodeList nodes = e.getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				Node n = nodes.item(i);
				if (n instanceof Element) {
					XmlElement child = new XmlElement();
					child.load((Element)n);
					children.add(child);
				} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
					sb.append(n.getNodeValue());
			}
			// Mixed content keeps only the child elements: the collected text is kept just for
			// leaf elements.
			if (children.size() == 0)
				text = sb.toString();
		}

		/**
		 * Writes the element as a UTF-8 document.
		 */
		public void write(OutputStream out) throws IOException {
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
			append(sb);
			out.write(sb.toString().getBytes("UTF-8")); //$NON-NLS-1$
			// Flushed but not closed; the caller still owns the stream.
			out.flush();
		}

		public void append(StringBuffer sb) {
			sb.append('<').append(name);
			for (int i = 0; i < attrNames.size(); ++i)
				sb.append(' ').append(attrNames.get(i)).append("=\"").append(escape((String)attrValues.get(i))).append('"'); //$NON-NLS-1$
			// No children and null text give <name/>; an empty string as text gives <name></name>.
			if (children.size() == 0 && text == null) {
				sb.append("/>"); //$NON-NLS-1$
				return;
			}
			sb.append('>');
			// Text is written before all child elements.
			if (text != null)
				sb.append(escape(text));
			for (int i = 0; i < children.size(); ++i)
				((XmlElement)children.get(i)).append(sb);
			sb.append("</").append(name).append('>'); //$NON-NLS-1$
		}

		/**
		 * Escapes the characters that would open markup, close a tag or end a double-quoted
		 * attribute; apostrophes pass through, since attributes are always written in double
		 * quotes.
		 */
		private static String escape(String s) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				if (c == '<')
					sb.append("&lt;"); //$NON-NLS-1$
				else if (c == '>')
					sb.append("&gt;"); //$NON-NLS-1$
				else if (c == '&')
					sb.append("&amp;"); //$NON-NLS-1$
				else if (c == '"')
					sb.append("&quot;"); //$NON-NLS-1$
				else
					sb.append(c);
			}
			return sb.toString();
		}
	}
}
