/*
 * Reads and updates a PDF's document information dictionary, reached through the trailer's Info
 * entry, and keeps the catalog's XMP metadata stream in step with it. Each setter first writes the
 * Info value. Then, if a Metadata stream exists, it parses the stream as UTF-8 XML and replaces
 * the matching property inside the rdf:Description that declares that property's namespace. It
 * then stores the whole packet again through writeXmp and setMetadataBytes. Setters only replace
 * XMP properties that are already present and never add new ones. Any failure during the XMP step
 * is printed and swallowed, so the Info change stands even when the metadata is left untouched.
 */
package com.solvalio.pdf.writer;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.PdfInfo;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.core.util.DateUtil;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.content.XRefTable;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class DocumentInfo extends PdfInfo
{
	/**
	 * Registers the objects this class creates, a new Info dictionary or Metadata stream, so that
	 * their references can be stored in the trailer or catalog.
	 */
	private XRefTable writer;
	/**
	 * Every lookup starts from this trailer; when it is null, getters return null or 0 and setters
	 * do nothing.
	 */
	private PdfDictionary trailer;

	/**
	 * Formats local time with no zone; formatXmpDate appends the offset itself. One instance is
	 * shared by all DocumentInfo objects.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public DocumentInfo(int pageCount, PdfDictionary trailer, XRefTable writer)
	{
		this.trailer = trailer;
		this.writer = writer;
	}

	public String getAuthor()
	{
		return getInfoValue("Author");
	}

	public String getCreator()
	{
		return getInfoValue("Creator");
	}

	public String getKeywords()
	{
		return getInfoValue("Keywords");
	}

	/**
	 * Parsed by getInfoDate from the Info string; null when the key is missing or the entry is not
	 * a string.
	 */
	public Date getCreationDate()
	{
		return getInfoDate("CreationDate");
	}

	public Date getModDate()
	{
		return getInfoDate("ModDate");
	}

	public String getProducer()
	{
		return getInfoValue("Producer");
	}

	public String getSubject()
	{
		return getInfoValue("Subject");
	}

	public String getTitle()
	{
		return getInfoValue("Title");
	}

	/**
	 * Returns the bytes of the catalog's Metadata entry when it is a stream, else null. A missing
	 * Root, or a PdfException while resolving it, also yields null.
	 */
	public byte[] getMetadata()
	{
		try
		{
			if(trailer == null)
				return null;

			PdfDictionary root = (PdfDictionary)trailer.get("Root");

			if(root == null)
				return null;

			PdfObject metadata = root.get("Metadata");

			if(metadata == null || !(metadata instanceof PdfStream))
				return null;

			return ((PdfStream)metadata).getData();
		}
		catch (PdfException ex)
		{
			return null;
		}
	}

	/**
	 * Decodes the metadata bytes with the named charset and returns null when there is no metadata
	 * stream; an unknown charset name throws.
	 */
	public String getMetadataText(String encoding)
	throws UnsupportedEncodingException
	{
		byte [] data = getMetadata();

		if(data != null)
			return new String(data, encoding);
		else
			return null;
	}

	public void setMetadataText(String metadata, String encoding)
	throws PdfException, UnsupportedEncodingException
	{
		setMetadataBytes(metadata.getBytes(encoding));
	}

	/**
	 * Replaces the content of the catalog's Metadata stream, reusing the existing stream object
	 * when there is one. Null data removes the entry, and a missing trailer or Root makes this a
	 * no-op.
	 */
	public void setMetadataBytes(byte[] data)
	throws PdfException
	{
		if(trailer == null)
			return;

		PdfDictionary root = (PdfDictionary)trailer.get("Root");

		if(root==null)
			return;

		if(data==null)
		{
			if(root.get("Metadata")!=null)
				root.remove("Metadata");
		}
		else
		{

			PdfStream stream = null;

			PdfObject metadata = root.get("Metadata");

			if(metadata != null && metadata instanceof PdfStream)
			{
				stream = (PdfStream)metadata;
				// The new bytes are stored unencoded, so an old Filter is dropped and readers will
				// not try to decode them.
				stream.remove("Filter");
			}
			else
			{
				stream = new PdfStream();
				stream.put("Subtype", new PdfName("XML"));
				stream.put("Type", new PdfName("Metadata"));
				// Streams must be indirect objects in PDF, so the new stream is registered with
				// the writer and the catalog holds its reference.
				root.put("Metadata", writer.addResolvedObject(stream));
			}

			stream.setData(data);
		}
	}

	/**
	 * Besides Info Author, replaces the content of an existing dc:creator with an rdf:Seq holding
	 * this single author.
	 */
	public void setAuthor(String author)
	throws PdfException
	{
		setInfoValue("Author", author);

		try
		{
			// The packet is re-read on every setter call, so each setter starts from the packet
			// written by the one before it.
			String metadata = getMetadataText("UTF-8");

			if(metadata != null)
			{
				XmlNode metadataNode = new XmlNode();
				metadataNode.parse(metadata);

				XmlNode creator = findDcNode(metadataNode, "dc:creator");

				if(creator != null)
				{
					XmlNode seq = new XmlNode("rdf:Seq");
					XmlNode li = new XmlNode("rdf:li");
					li.setText(GeometryUtil.escapeXml(author));
					seq.appendChild(li);
					// Clearing first drops any earlier list, so only the new author remains.
					creator.clearChildren();
					creator.appendChild(seq);
					writeXmp(metadataNode);
				}
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void setCreationDate(Date creationDate)
	throws PdfException
	{
		setInfoDate("CreationDate", creationDate);

		try
		{
			String metadata = getMetadataText("UTF-8");

			if(metadata != null)
			{
				XmlNode metadataNode = new XmlNode();
				metadataNode.parse(metadata);

				XmlNode xmpDate = findXmpNode(metadataNode, "xmp:CreateDate");

				if(xmpDate != null)
				{
					xmpDate.setText(formatXmpDate(creationDate));
					writeXmp(metadataNode);
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Creator is mirrored into two XMP properties, xmp:CreatorTool and pdf:Creator; the packet is
	 * rewritten once, and only if at least one of them was found.
	 */
	public void setCreator(String creator)
	throws PdfException
	{
		setInfoValue("Creator", creator);

		try
		{
			String metadata = getMetadataText("UTF-8");

			if(metadata != null)
			{
				XmlNode metadataNode = new XmlNode();
				metadataNode.parse(metadata);

				// Tracks whether anything changed, so that writeXmp, which also refreshes
				// xmp:MetadataDate, runs at most once.
				boolean modified = false;

				XmlNode xmpCreatorTool = findXmpNode(metadataNode, "xmp:CreatorTool");

				if(xmpCreatorTool != null)
				{
					xmpCreatorTool.setText(GeometryUtil.escapeXml(creator));
					modified = true;
				}

				XmlNode pdfCreator = findPdfNode(metadataNode, "pdf:Creator");

				if(pdfCreator != null)
				{
					pdfCreator.setText(GeometryUtil.escapeXml(creator));
					modified = true;
				}

				if(modified)
					writeXmp(metadataNode);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void setKeywords(String keywords)
	throws PdfException
	{
		setInfoValue("Keywords", keywords);

		try
		{
			String metadata = getMetadataText("UTF-8");

			if(metadata != null)
			{
				XmlNode metadataNode = new XmlNode();
				metadataNode.parse(metadata);

				boolean modified = false;

				XmlNode pdfKeywords = findPdfNode(metadataNode, "pdf:Keywords");

				if(pdfKeywords != null)
				{
					pdfKeywords.setText(GeometryUtil.escapeXml(keywords));
					modified = true;
				}

				XmlNode dcSubject = findDcNode(metadataNode, "dc:subject");

				if(dcSubject != null)
				{
					// Splits on commas and whitespace, so "pdf, xmp tools" gives three rdf:li
					// items: pdf, xmp and tools. Null keywords give an empty rdf:Bag, while the
					// Info entry keeps the original string.
					StringTokenizer tok = new StringTokenizer(keywords == null ? "" : keywords, ", \t\n\r\f");
					XmlNode bag = new XmlNode("rdf:Bag");

					while(tok.hasMoreTokens())
					{
						XmlNode li = new XmlNode("rdf:li");
						li.setText(GeometryUtil.escapeXml(tok.nextToken()));
						bag.appendChild(li);
					}

					dcSubject.clearChildren();
					dcSubject.appendChild(bag);

					modified = true;
				}

				if(modified)
					writeXmp(metadataNode);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void setModDate(Date modDate)
	throws PdfException
	{
		setInfoDate("ModDate", modDate);

		try
		{
			String metadata = getMetadataText("UTF-8");

			if(metadata != null)
			{
				XmlNode metadataNode = new XmlNode();
				metadataNode.parse(metadata);

				XmlNode xmpDate = findXmpNode(metadataNode, "xmp:ModifyDate");

				if(xmpDate != null)
				{
					xmpDate.setText(formatXmpDate(modDate));
					writeXmp(metadataNode);
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void setProducer(String producer)
	throws PdfException
	{
		setInfoValue("Producer", producer);

		try
		{
			String metadata = getMetadataText("UTF-8");

			if(metadata != null)
			{
				XmlNode metadataNode = new XmlNode();
				metadataNode.parse(metadata);

				XmlNode pdfProducer = findPdfNode(metadataNode, "pdf:Producer");

				if(pdfProducer != null)
				{
					pdfProducer.setText(GeometryUtil.escapeXml(producer));
					writeXmp(metadataNode);
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Subject goes into dc:description as an rdf:Alt with a single x-default entry; any other
	 * language alternatives are dropped.
	 */
	public void setSubject(String subject)
	throws PdfException
	{
		setInfoValue("Subject", subject);

		try
		{
			String metadata = getMetadataText("UTF-8");

			if(metadata != null)
			{
				XmlNode metadataNode = new XmlNode();
				metadataNode.parse(metadata);

				XmlNode dcDescription = findDcNode(metadataNode, "dc:description");

				if(dcDescription != null)
				{
					XmlNode alt = new XmlNode("rdf:Alt");
					XmlNode li = new XmlNode("rdf:li");
					// x-default marks the default-language item of an XMP language alternative.
					li.setAttribute("xml:lang","x-default");
					li.setText(GeometryUtil.escapeXml(subject));
					alt.appendChild(li);
					dcDescription.clearChildren();
					dcDescription.appendChild(alt);
					writeXmp(metadataNode);
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Title is mirrored into dc:title the same way that Subject is mirrored into dc:description.
	 */
	public void setTitle(String title)
	throws PdfException
	{
		setInfoValue("Title", title);

		try
		{
			String metadata = getMetadataText("UTF-8");

			if(metadata != null)
			{
				XmlNode metadataNode = new XmlNode();
				metadataNode.parse(metadata);

				XmlNode dcTitle = findDcNode(metadataNode, "dc:title");

				if(dcTitle != null)
				{
					XmlNode alt = new XmlNode("rdf:Alt");
					XmlNode li = new XmlNode("rdf:li");
					li.setAttribute("xml:lang","x-default");
					li.setText(GeometryUtil.escapeXml(title));
					alt.appendChild(li);
					dcTitle.clearChildren();
					dcTitle.appendChild(alt);
					writeXmp(metadataNode);
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Formats local time followed by the zone offset. An offset of -18000 seconds gives "-05:00"
	 * and +19800 gives "+05:30". Leftover seconds of the offset are dropped. A null date gives
	 * null, which empties the node.
	 */
	private String formatXmpDate(Date date)
	{
		if(date == null)
			return null;

		String formattedDate = dateFormat.format(date);
		int timezone = TimeZone.getDefault().getOffset(date.getTime()) / 1000;

		if(timezone > 0)
			formattedDate += '+';
		else if(timezone < 0)
		{
			formattedDate += '-';
			timezone *= -1;
		}
		else
			formattedDate += '+';

		DecimalFormat paddedDecimal = new DecimalFormat("00");

		formattedDate += paddedDecimal.format(timezone / 3600);

		formattedDate += ':';

		formattedDate += paddedDecimal.format((timezone % 3600) / 60);

		return formattedDate;
	}

	/**
	 * Reads Count from the catalog's Pages dictionary. Returns 0 when the trailer, Root or Pages
	 * is missing, or when resolving them throws PdfException.
	 */
	public int getPageCount()
	{
		try
		{
			if (trailer == null)
				return 0;

			PdfDictionary root = (PdfDictionary)trailer.get("Root");

			if (root == null)
				return 0;

			PdfDictionary pages = (PdfDictionary)root.get("Pages");

			if (pages == null)
				return 0;

			return GeometryUtil.toInt(pages.get("Count"));
		}
		catch (PdfException ex)
		{
			return 0;
		}
	}

	/**
	 * Returns the Info entry's string value. Returns null when the trailer, Info or the key is
	 * missing, when the entry is not a string, or on PdfException.
	 */
	public String getInfoValue(String infoKey)
	{
		try
		{
			if (trailer == null)
				return null;

			PdfDictionary info = (PdfDictionary)trailer.get("Info");

			if (info == null)
				return null;

			PdfObject infoObj = info.get(infoKey);

			if (infoObj == null)
				return null;

			if (!(infoObj instanceof PdfString))
				return null;

			return ((PdfString)infoObj).getValue();
		}
		catch (PdfException ex)
		{
			return null;
		}
	}

	/**
	 * Creates the Info dictionary on the first write, registers it as an indirect object and
	 * points the trailer's Info entry at it. A null value removes the key instead of storing it.
	 */
	private void setInfoValue(String infoKey, String value)
	throws PdfException
	{
		if(trailer == null)
			return;

		PdfDictionary info = (PdfDictionary)trailer.get("Info");

		if(info == null)
		{
			info = new PdfDictionary();
			trailer.put("Info", writer.addResolvedObject(info));
		}

		if(value == null)
		{
			if(info.get(infoKey) != null)
				info.remove(infoKey);
		}
		else
			info.put(infoKey, new PdfString(value));
	}

	/**
	 * Stores dates as PDF date strings built by DateUtil; a null date removes the key.
	 */
	private void setInfoDate(String key, Date date)
	throws PdfException
	{
		String dateStr = null;

		if(date != null)
			dateStr = DateUtil.fromDate(date).getValue();

		setInfoValue(key, dateStr);
	}

	/**
	 * The inverse of setInfoDate: parses the stored string with DateUtil and returns null when the
	 * key is absent.
	 */
	public Date getInfoDate(String infoKey)
	{
		String dateStr = getInfoValue(infoKey);

		if(dateStr != null)
			return DateUtil.parseDate(dateStr);
		else
			return null;
	}

	/**
	 * Returns the rdf:Description children when the root is x:xmpmeta wrapping rdf:RDF, or is
	 * rdf:RDF itself. Any other root gives null, so no XMP property is ever found under it.
	 */
	private Vector findDescriptions(XmlNode metadataNode)
	{
		XmlNode rdfNode = null;

		if("x:xmpmeta".equals(metadataNode.getName()))
			rdfNode = metadataNode.getChild("rdf:RDF");
		else if("rdf:RDF".equals(metadataNode.getName()))
			rdfNode = metadataNode;

		if(rdfNode != null)
			return rdfNode.getChildren("rdf:Description");
		else
			return null;
	}

	/**
	 * Looks for key under the first rdf:Description that declares the xmp prefix with its
	 * namespace URI. The search stops at that first match, so if it lacks the key the result is
	 * null even when a later Description holds it.
	 */
	private XmlNode findXmpNode(XmlNode metadataNode, String key)
	{
		Vector nodes = findDescriptions(metadataNode);

		if(nodes != null)
		{
			for(int i = 0; i < nodes.size(); i++)
			{
				XmlNode node = (XmlNode)nodes.get(i);

				if("http://ns.adobe.com/xap/1.0/".equals(node.getAttribute("xmlns:xmp")))
					return node.getChild(key);
			}

			return null;
		}
		else
			return null;
	}

	/**
	 * Same search as findXmpNode, for the dc prefix bound to the Dublin Core element namespace.
	 */
	private XmlNode findDcNode(XmlNode metadataNode, String key)
	{
		Vector nodes = findDescriptions(metadataNode);

		if(nodes != null)
		{
			for(int i = 0; i < nodes.size(); i++)
			{
				XmlNode node = (XmlNode)nodes.get(i);

				if("http://purl.org/dc/elements/1.1/".equals(node.getAttribute("xmlns:dc")))
					return node.getChild(key);
			}

			return null;
		}
		else
			return null;
	}

	/**
	 * Same search as findXmpNode, for the pdf prefix.
	 */
	private XmlNode findPdfNode(XmlNode metadataNode, String key)
	{
		Vector nodes = findDescriptions(metadataNode);

		if(nodes != null)
		{
			for(int i = 0; i < nodes.size(); i++)
			{
				XmlNode node = (XmlNode)nodes.get(i);

				if("http://ns.adobe.com/pdf/1.3/".equals(node.getAttribute("xmlns:pdf")))
					return node.getChild(key);
			}

			return null;
		}
		else
			return null;
	}

	/**
	 * Stamps xmp:MetadataDate with the current time when that node exists, wraps the serialized
	 * tree in xpacket processing instructions and stores the result as UTF-8.
	 */
	private void writeXmp(XmlNode root)
	throws UnsupportedEncodingException, PdfException
	{
		XmlNode xmpMetadataDate = findXmpNode(root, "xmp:MetadataDate");

		if(xmpMetadataDate != null)
			xmpMetadataDate.setText(formatXmpDate(new Date(System.currentTimeMillis())));

		StringBuffer buf = new StringBuffer();

		buf.append("<?xpacket begin=\"");
		// The U+FEFF byte order mark inside begin tells readers the packet's encoding; in UTF-8 it
		// takes three bytes.
		buf.append('\ufeff');
		buf.append("\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>");
		buf.append(root.toString());
		// end="w" marks the packet as writable in place.
		buf.append("<?xpacket end=\"w\"?>");

		setMetadataBytes(buf.toString().getBytes("UTF-8"));
	}

}
