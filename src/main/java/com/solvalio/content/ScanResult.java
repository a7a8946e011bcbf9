/*
 * A result holder that XRefScanner.scan fills by assigning its public fields directly.
 */
package com.solvalio.content;

import com.solvalio.pdf.objects.PdfDictionary;

import java.util.Hashtable;

/**
 * What a full scan of a damaged file found.
 */
public class ScanResult {
	/**
	 * Maps each PdfObjectRef to the InUseEntry at its header offset.
	 */
	public Hashtable entries = new Hashtable();
	public int maxObjectNumber;
	public long startXref;
	/** The last trailer dictionary that names a Root, else the last one; null when none. */
	public PdfDictionary trailer;
	/** Offset of the last cross-reference stream object, or -1. */
	public long xrefStreamOffset = -1;
}
