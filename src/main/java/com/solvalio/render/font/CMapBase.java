/*
 * Holds the lookup tables a parsed CMap fills and resolves character codes to CIDs through them.
 * The constructors call the subclass's parseCMap at once. Java runs a subclass's own field
 * initializers only after this constructor returns, so a subclass should not rely on them inside
 * parseCMap; the tables declared here are already initialized by then. In lookupCode, used
 * mappings always win over notdef ones, and among overlapping ranges the one added last wins.
 */
package com.solvalio.render.font;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.CodeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The tables of a CMap: code to CID by single codes and by ranges, for used and notdef
 * mappings, and the reverse tables from CID back to code. A subclass fills them in parseCMap,
 * which the constructors call.
 */
public abstract class CMapBase {
	protected CodeMap cidCodes = new CodeMap();
	protected Hashtable cidChars = new Hashtable();
	protected CodeMap notdefCodes = new CodeMap();
	protected Hashtable notdefChars = new Hashtable();

	protected Vector cidRanges = new Vector();
	protected CidRangeMap cidRangeLookup = new CidRangeMap();
	protected CidRange lastCidRange;
	protected boolean cidOverlap;

	protected Vector notdefRanges = new Vector();
	protected CidRangeMap notdefRangeLookup = new CidRangeMap();
	protected CidRange lastNotdefRange;
	protected boolean notdefOverlap;

	/**
	 * Parses the CMap in the stream.
	 */
	protected CMapBase(InputStream in) throws PdfException {
		parseCMap(in);
	}

	/**
	 * Parses the bundled CMap of that name, a resource under /cmaps/.
	 */
	protected CMapBase(String cmapName) throws PdfException {
		InputStream in = getClass().getResourceAsStream("/cmaps/" + cmapName); //$NON-NLS-1$
		if (in == null)
			throw new PdfException(new StringBuffer("Unknown CMap: ").append(cmapName).toString()); //$NON-NLS-1$
		// The stream is closed even when parsing throws, and a failure to close is ignored so that
		// it cannot replace the parse result or its error.
		try {
			parseCMap(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	protected abstract void parseCMap(InputStream in) throws PdfException;

	/**
	 * Empties every table.
	 */
	protected void reset() {
		// CodeMaps are replaced with new ones, while the other tables are emptied in place.
		cidCodes = new CodeMap();
		cidChars.clear();
		notdefCodes = new CodeMap();
		notdefChars.clear();
		cidRanges.clear();
		cidRangeLookup.clear();
		lastCidRange = null;
		cidOverlap = false;
		notdefRanges.clear();
		notdefRangeLookup.clear();
		lastNotdefRange = null;
		notdefOverlap = false;
	}

	/**
	 * The bytes of the string read as one big-endian number.
	 */
	protected long toCode(PdfString s) {
		// Example: bytes 81 40 give 0x8140. With more than 8 bytes the first ones are shifted out
		// of the long.
		byte[] b = s.getBytes();
		long code = 0;
		for (int i = 0; i < b.length; i++)
			code = (code << 8) | (b[i] & 0xFF);
		return code;
	}

	/**
	 * The CID for a code: single mappings before ranges, used mappings before notdef ones; an
	 * Integer for a single mapping, a Long for a range, null when unmapped.
	 */
	protected Object lookupCode(int code) {
		Object cid = cidCodes.get(code);
		if (cid != null)
			return cid;
		// Consecutive codes from range.start map to consecutive CIDs: a range 0x20..0x7E from CID
		// 1 maps 0x41 to 34.
		CidRange range = findRange(cidRanges, code);
		if (range != null)
			return new Long(range.cid + (code - range.start));
		cid = notdefCodes.get(code);
		if (cid != null)
			return cid;
		// A notdef range sends every code in it to the same CID, the range's starting value.
		range = findRange(notdefRanges, code);
		if (range != null)
			return new Long(range.cid);
		return null;
	}

	private static CidRange findRange(Vector ranges, long code) {
		// Searched from the end, so where ranges overlap the one added last wins.
		for (int i = ranges.size() - 1; i >= 0; i--) {
			CidRange range = (CidRange) ranges.elementAt(i);
			if (range.contains(code))
				return range;
		}
		return null;
	}
}
