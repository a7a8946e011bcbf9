/*
 * Serves the objects packed in one object stream. The first getObject call makes load fetch the
 * stream (object streamNumber, generation 0) through the XRefTable, decode it into a DataSource
 * and index its header. Every call then parses the requested object anew from the decoded bytes.
 * CompressedEntry, not this class, caches the parsed objects.
 */
package com.solvalio.content;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.io.DataSource;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * One object stream, decoded on first use, with the offsets of the objects it holds.
 */
public class ObjectStreamHolder {
	private Integer streamNumber;
	private XRefTable table;
	private DataSource data;
	/**
	 * Maps object number to absolute offset in data; it stays null until load succeeds and so
	 * doubles as the loaded flag.
	 */
	private Hashtable offsets;

	public ObjectStreamHolder(Integer streamNumber, XRefTable table) {
		this.streamNumber = streamNumber;
		this.table = table;
	}

	/**
	 * The object with that number, or null when the stream does not hold it.
	 */
	public PdfObject getObject(int objectNumber) throws PdfException {
		if (offsets == null)
			load();
		Long offset = (Long)offsets.get(new Integer(objectNumber));
		if (offset == null)
			return null;
		return ObjectParser.readObject(new OffsetReader(data, offset.longValue()), table);
	}

	private void load() throws PdfException {
		PdfObject obj = table.getObject(new PdfObjectRef(table, streamNumber.intValue(), 0));
		// A failed load leaves offsets null, so the next getObject tries again.
		if (!(obj instanceof PdfStream))
			throw new PdfException("Missing object stream " + streamNumber); //$NON-NLS-1$
		PdfStream stream = (PdfStream)obj;
		data = new DataSource(stream.getData());
		// N is the number of "objnum offset" pairs and First the byte where the first object
		// starts; with First 40 the pair "12 15" puts object 12 at byte 55.
		int count = stream.get("N").intValue(); //$NON-NLS-1$
		int first = stream.get("First").intValue(); //$NON-NLS-1$
		offsets = new Hashtable();
		OffsetReader reader = new OffsetReader(data);
		LinkedList stack = new LinkedList();
		for (int i = 0; i < count; i++) {
			PdfObject num = ObjectParser.readToken(reader, stack);
			PdfObject off = ObjectParser.readToken(reader, stack);
			// A malformed pair stops indexing; objects already indexed stay reachable, and the
			// rest return null.
			if (!(num instanceof PdfNumber) || !(off instanceof PdfNumber))
				break;
			offsets.put(new Integer(num.intValue()), new Long(first + off.intValue()));
		}
	}
}
