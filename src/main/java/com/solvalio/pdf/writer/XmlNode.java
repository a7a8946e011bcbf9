/*
 * Models an XML element tree for reading, editing and writing XMP packets. parse fills a node, and
 * through read its descendants, from XML text, escaping every value it reads; setters take already
 * escaped strings. toString writes the tree back through write, appending names, values and text
 * exactly as stored. Because stored values are always in escaped form, a packet read and written
 * unchanged keeps its escaping and nothing is escaped twice.
 */
package com.solvalio.pdf.writer;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.util.GeometryUtil;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML element for editing XMP packets: a name with prefix (such as "dc:title"), attributes,
 * text and child elements. Text and attribute values are kept escaped, as they are written; a
 * parsed packet is escaped again when it is read, and callers pass escaped text.
 */
public class XmlNode {
	private String name;
	/**
	 * Attribute names and values are parallel lists: index i in one matches index i in the other,
	 * and insertion order is kept when written.
	 */
	private Vector attributeNames = new Vector();
	private Vector attributeValues = new Vector();
	/**
	 * Empty text together with no children makes write emit a self-closing tag.
	 */
	private String text = ""; //$NON-NLS-1$
	private Vector children = new Vector();

	public XmlNode() {
	}

	public XmlNode(String name) {
		this.name = name;
	}

	/**
	 * Makes this node the root element of the XML text. Comments and processing instructions are
	 * dropped, and text that is only white space is dropped too.
	 */
	public void parse(String xml) throws PdfException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness a prefix stays part of the tag name, so getTagName gives
			// dc:title, and xmlns declarations come through as ordinary attributes that are
			// written back.
			factory.setNamespaceAware(false);
			// With this feature set, a packet that has a DOCTYPE declaration fails to parse and
			// ends in the PdfException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			DocumentBuilder builder = factory.newDocumentBuilder();
			read(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
		} catch (Exception e) {
			// Every failure, from the parser or from its configuration, becomes a PdfException
			// that carries only the message.
			throw new PdfException(new StringBuffer("Invalid XML: ").append(e.getMessage()).toString()); //$NON-NLS-1$
		}
	}

	private void read(Element element) {
		name = element.getTagName();
		// Clearing first lets a node be parsed again without keeping earlier attributes or
		// children.
		attributeNames.clear();
		attributeValues.clear();
		children.clear();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			// DOM gives unescaped values, so they are escaped here to match the escaped form
			// setAttribute callers pass.
			setAttribute(a.getNodeName(), GeometryUtil.escapeXml(a.getNodeValue()));
		}
		StringBuffer sb = new StringBuffer();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				XmlNode child = new XmlNode();
				child.read((Element)n);
				children.add(child);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Text and CDATA pieces are joined in order, and all of the text is written before
				// the children, so text placed between child elements moves ahead of them.
				sb.append(n.getNodeValue());
			}
		}
		// Text that is only white space, as between nested elements, becomes empty so the element
		// can still be written self-closing.
		text = sb.toString().trim().length() == 0 ? "" : GeometryUtil.escapeXml(sb.toString()); //$NON-NLS-1$
	}

	public String getName() {
		return name;
	}

	/**
	 * The value as written (escaped), or null.
	 */
	public String getAttribute(String attributeName) {
		int i = attributeNames.indexOf(attributeName);
		return i < 0 ? null : (String)attributeValues.get(i);
	}

	public void setAttribute(String attributeName, String value) {
		// An existing attribute keeps its position and takes the new value; a new one goes last.
		int i = attributeNames.indexOf(attributeName);
		if (i < 0) {
			attributeNames.add(attributeName);
			attributeValues.add(value);
		} else {
			attributeValues.set(i, value);
		}
	}

	/**
	 * Text that is already escaped; it is written as it is.
	 */
	public void setText(String text) {
		// Null is stored as empty text.
		this.text = text == null ? "" : text; //$NON-NLS-1$
	}

	public void appendChild(XmlNode child) {
		children.add(child);
	}

	/**
	 * Removes the child elements and the text.
	 */
	public void clearChildren() {
		children.clear();
		text = ""; //$NON-NLS-1$
	}

	/**
	 * The first child element with the name, or null.
	 */
	public XmlNode getChild(String childName) {
		for (int i = 0; i < children.size(); i++) {
			// Names are compared exactly, prefix included.
			if (childName.equals(((XmlNode)children.get(i)).name)) {
				return (XmlNode)children.get(i);
			}
		}
		return null;
	}

	/**
	 * The child elements with the name, in document order.
	 */
	public Vector getChildren(String childName) {
		Vector v = new Vector();
		for (int i = 0; i < children.size(); i++) {
			if (childName.equals(((XmlNode)children.get(i)).name)) {
				v.add(children.get(i));
			}
		}
		return v;
	}

	/**
	 * The element as XML text, without a declaration.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuffer sb) {
		// Values and text are appended as stored, with no escaping at this point.
		sb.append('<').append(name);
		for (int i = 0; i < attributeNames.size(); i++) {
			sb.append(' ').append(attributeNames.get(i)).append("=\"").append(attributeValues.get(i)).append('"'); //$NON-NLS-1$
		}
		if (text.length() == 0 && children.size() == 0) {
			sb.append("/>"); //$NON-NLS-1$
			return;
		}
		sb.append('>').append(text);
		for (int i = 0; i < children.size(); i++) {
			((XmlNode)children.get(i)).write(sb);
		}
		sb.append("</").append(name).append('>'); //$NON-NLS-1$
	}
}
