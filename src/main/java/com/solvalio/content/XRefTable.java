/*
 * Indexes the objects of a PDF data source by reference and serves them back, decrypted when the
 * trailer calls for it. The constructor reads the header version, then follows startxref to either
 * a classic xref table with its trailer or a cross-reference stream, walking Prev offsets to older
 * sections. It falls back to a whole-file scan when startxref is missing or the table fails to
 * parse. Newer sections are read first and existing entries are kept, so the latest revision wins.
 * Added objects get numbers above maxObjectNumber, and the resolve methods copy object graphs
 * owned by other tables into this one, renumbering references.
 */
package com.solvalio.content;

import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.io.DataSource;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfContainer;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfProxy;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.lexer.TokenReader;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.license.LicenseValidator;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Lookups go through entries; parsing state such as xrefOffsets and xrefKind is filled only by the
 * constructor's call chain.
 */
public class XRefTable {
	protected DataSource source;
	/**
	 * Maps a PdfObjectRef to its XRefEntry: InUseEntry for a file offset, CompressedEntry for an
	 * object inside an object stream, DirectEntry for an in-memory object.
	 */
	protected Hashtable entries = new Hashtable();
	/**
	 * Created lazily on the first compressed row; maps an Integer stream object number to one
	 * shared ObjectStreamHolder, so every object in the same stream uses one holder.
	 */
	protected Hashtable objectStreams;
	/**
	 * Highest object number seen while indexing; addObject numbers new objects from here upward,
	 * so they never clash with indexed ones.
	 */
	protected int maxObjectNumber = 0;
	/**
	 * Either the merged trailer dictionary of a classic table or the xref stream itself, whose
	 * dictionary serves as the trailer.
	 */
	protected PdfDictionary trailer;
	protected long startXref;
	/**
	 * Only set on the startxref stream path; readXrefStream appends the reference of each xref
	 * stream it reads through Prev.
	 */
	protected Vector xrefStreamRefs;
	/**
	 * Stays null for unencrypted files; getObject passes it to entries either way.
	 */
	protected Decryptor decrypter;
	/**
	 * Offsets of xref sections already visited; markXrefOffset adds to it, so a Prev chain that
	 * loops back is followed only once.
	 */
	private HashSet xrefOffsets = new HashSet();
	/**
	 * Defaults to 1.5 when no "%PDF-" header is found in the first 256 bytes.
	 */
	private int majorVersion = 1;
	private int minorVersion = 5;
	
	/**
	 * Leaves every field at its default, with no source and no trailer, for subclasses that fill
	 * them in themselves.
	 */
	protected XRefTable() {		
	}
	
	public XRefTable(DataSource source, EncryptionParams params) throws PdfException, IOException {
		this.source = source;
		
		// If source length is 0, then document is invalid
		if (this.source.length() == 0) {
			throw new PdfException("Zero length document.");
		}
		
		// The order matters: readXref either sets trailer or throws, so normalizeId and the
		// trailer lookups below can use it directly.
		readVersion();
		readXref();
		normalizeId();
		
		PdfString id = getFileId();
		PdfObject encryptObj = trailer.get("Encrypt");

		// Decryption is set up only when the trailer has an Encrypt dictionary and an ID whose
		// first element is a string; otherwise decrypter stays null.
		if (encryptObj != null && id != null && encryptObj instanceof PdfDictionary) {
			PdfDictionary encrypt = (PdfDictionary) encryptObj;
			// Clears the Encrypt dictionary's encrypted flag before the dictionary is handed to
			// Decryptor together with the first ID string's bytes.
			encrypt.setEncrypted(false);
			
			decrypter = new Decryptor(encrypt, params, id.getBytes());
		}
	}
	
	private void readVersion() throws IOException {
		byte [] buffer = new byte[256];
		source.read(0, buffer, 0, buffer.length);
		// The bound i + 7 keeps the minor digit inside the buffer. For "%PDF-1.7" the bytes after
		// the dash are '1' and '7', and subtracting 48 (the code of '0') gives 1 and 7.
		for (int i = 0; i + 7 < buffer.length; i++) {
			if (buffer[i] == '%' && buffer[i + 1] == 'P' && buffer[i + 2] == 'D' && buffer[i + 3] == 'F' && buffer[i + 4] == '-') {				
				majorVersion = (buffer[i + 5] & 0xFF) - 48;
				minorVersion = (buffer[i + 7] & 0xFF) - 48;
				break;
			}
		}
	}

	private void readXref() throws IOException, PdfException {
		// find startxref
		long startXrefPos = findStartXrefOffset();
		// Without a startxref keyword in the last 2 KB, the whole file is scanned instead.
		if (startXrefPos == -1) {
			reconstructXref();
			return;
		}
		
		// findStartXrefOffset returns the offset of the keyword's first byte, so adding its 9
		// characters puts the reader on the number that follows.
		long position = startXrefPos + "startxref".length(); 
		OffsetReader reader = new OffsetReader(source, position);
		
		LinkedList stack = new LinkedList();
		PdfObject token2xref = ObjectParser.readToken(reader, stack);
		if (!(token2xref instanceof PdfNumber)) 
			throw new PdfException("Invalid XRef position");
		
		startXref = token2xref.intValue();
		// Marked before parsing, so a Prev in any older section that points back to this offset is
		// not read again.
		markXrefOffset(startXref);
		
		// read the data at the startxref offset
		reader = new OffsetReader(source, startXref);
		token2xref = ObjectParser.readToken(reader, stack);
		// Classic table: any failure while reading it or loading the trailer's referenced objects,
		// including a Throwable, is logged and replaced by a full reconstruction.
		if (token2xref.isKeyword("xref")) {
			try {
                readXrefTable(reader, stack);
                loadObjects();
            } catch (Throwable t ) {
                LicenseValidator.logError( t );
                reconstructXref();
                return;
            }
		} else
			if (token2xref instanceof PdfNumber) {
			int objNum = token2xref.intValue();
			token2xref = ObjectParser.readToken(reader, stack);
			if (token2xref instanceof PdfNumber) {
				int genNum = token2xref.intValue();
				token2xref = ObjectParser.readToken(reader, stack);
				if (token2xref.isKeyword("obj")) {
					token2xref = ObjectParser.readObject(reader, this);
					if (token2xref != null && token2xref instanceof PdfStream) {
						PdfObject type = ((PdfDictionary) token2xref).get("Type");
						if (type != null && type.isName("xref")) {
							PdfStream stream = (PdfStream)token2xref;
							trailer = stream;
							xrefStreamRefs = new Vector();
							xrefStreamRefs.add(new PdfObjectRef(this, objNum, genNum));
							readXrefStream(stream);
							xrefKind = KIND_STREAM;
							return;
						}
					}
				}
			}
		}
		// Reached when neither form was recognised, or after a classic table. A classic table that
		// parsed always leaves a trailer, so reconstruction here only covers unrecognised data.
		if (trailer == null)
			reconstructXref();

		if (trailer == null)
			throw new PdfException("Unable to find PDF trailer.");
	}
	
    private void reconstructXref() throws PdfException {
    	try {
    		// Offsets marked during the failed parse are forgotten, so the Prev chains followed
    		// after the scan are not blocked by them.
    		xrefOffsets.clear();
    		XRefScanner scanner = new XRefScanner();
    		ScanResult result = scanner.scan(this, new OffsetReader(source));
    		// The scan's entries replace whatever the failed parse had stored, rather than being
    		// merged with it.
    		entries = result.entries;
    		maxObjectNumber = result.maxObjectNumber;
    		startXref = result.startXref;
    		
    		applyScanResult(result);
    	} catch (IOException e) {
    		// callers only expect PdfException
    		throw new PdfException("Error indexing document: " + e.getMessage());
    	}
    }
    
    private void applyScanResult(ScanResult result) throws PdfException {
    	
    	// here we have 4 cases
    	// a) we have only trailer and no pointer to xref stream
    	// b) we have trailer and pointer to xref stream
    	// c) we have only xref stream
    	// d) we have hybrid trailer (has XRef and Trailer)
    	
    	if (result.trailer == null) { // case c - we may have trailer dictionary or we will have xref stream dictionary
    		
    		// nothing found confirming pointer to xref and it did not find xref stream
    		if (result.xrefStreamOffset == -1) {
    			throw new PdfException("Unable to find PDF trailer.");
    		} else {
    			// Case c: the only candidate is the indirect object at the scanned xref stream
    			// offset, and it counts only if it is a stream with Type xref.
    			PdfObject object = ObjectParser.readIndirectObject(new OffsetReader(source, result.xrefStreamOffset), this);

    			if (object != null && object instanceof PdfStream) {
    				PdfObject type = ((PdfDictionary)object).get("Type");
    				if (type != null && type.isName("xref")) {
    					trailer = (PdfStream)object;
    					readXrefStreamLenient((PdfStream)object);
    					xrefKind = KIND_STREAM;
    					startXref = result.xrefStreamOffset;
    				} else
    					throw new PdfException("Unable to find PDF trailer.");
    			} else
    				throw new PdfException("Unable to find PDF trailer.");
    		}
    	} else {
    		// case a, b or d
    		trailer = result.trailer;
    		PdfObject type = trailer.get("Type");  // we should have found the trailer stream
    		if (type != null && type.isName("xref") && trailer instanceof PdfStream) {
    			// The scanned trailer is itself an xref stream dictionary; its compressed rows are
    			// added on top of the scanned entries.
    			xrefKind = KIND_HYBRID; // treat Hybrid file as if it is pdf version 1.5+
    			readXrefStreamLenient((PdfStream)trailer);
    		} else {
    			// check for case b
    			PdfObject xrefStm = trailer.get("XRefStm");
    			// A classic trailer whose XRefStm number points at a real xref stream marks a
    			// hybrid file, and that stream's compressed rows are added.
    			if (xrefStm != null && xrefStm instanceof PdfNumber) {
    				try {
    					PdfObject xrefStream = ObjectParser.readIndirectObject(new OffsetReader(source, xrefStm.intValue()), this);
    					if (xrefStream != null && xrefStream instanceof PdfStream) {
    						type = ((PdfDictionary)xrefStream).get("Type");
    						if (type != null && type.isName("xref")) {
    							// all is confirmed its case b
    							xrefKind = KIND_HYBRID;
    							readXrefStreamLenient((PdfStream)xrefStream);
    						} else {
    							// xref is issued and cannot be found
    						}
    					} else {
    						// xref is issued and cannot be found
    					}
    				} catch (PdfException e) {
    			        // A broken XRefStm target is logged and ignored, leaving the scanned
    			        // entries and trailer in place.
    			        LicenseValidator.logError( e );
    					// error may happen if stream is invalid
    					// xref is issued and cannot be found
    				}
    			} else {
    				// this is case a, we have trailer and this may refer to xref stream but xref is not found
    			}
    		}
    	}
    }
    
	/**
	 * Reads subsections of the form "start count" followed by count rows of offset, generation and
	 * n or f. The loop ends at the first token that is not a number, which must be the trailer
	 * keyword.
	 */
	private void readXrefTable(TokenReader reader, LinkedList stack) throws PdfException {
		PdfObject token;
		
		while ((token = ObjectParser.readToken(reader, stack)) instanceof PdfNumber) {
			int startId = token.intValue();
			
			token = ObjectParser.readToken(reader, stack);
			if (token instanceof PdfNumber) {
		 
				// For example, a subsection "10 3" covers objects 10, 11 and 12 and raises
				// maxObjectNumber to at least 12, even if some rows are free.
				maxObjectNumber = Math.max(maxObjectNumber, startId + (token.intValue() - 1));

				for (int i = 0; i < token.intValue(); i++) {
					PdfObject offset  = ObjectParser.readToken(reader, stack);		// either an reference or offset
					PdfObject generation = ObjectParser.readToken(reader, stack); // generation
					PdfObject keyword = ObjectParser.readToken(reader, stack);	// either 'n' or 'f'
					
					if (!(offset instanceof PdfNumber) || !(generation instanceof PdfNumber)) {
						throw new PdfException("Invalid token at cross-reference table: " + offset + " and "+generation);
					}
					
					// Free ("f") rows are consumed but never stored; object 0 and rows with a
					// non-positive offset are skipped as well.
					if (keyword.isKeyword("n")) {
						if (startId+i != 0 && offset.intValue() > 0) {							
							
							// back references should not overwrite information of the previous entry. 							
							PdfObjectRef ref = new PdfObjectRef(this, startId+i, generation.intValue());
							// Because the newest section is read first, an entry stored under an
							// equal ref is kept and older sections only fill gaps.
							if (!entries.containsKey(ref))
								entries.put(new PdfObjectRef(this, startId+i, generation.intValue()), new InUseEntry(offset.intValue())); // mark as used
						}
					}
				}
			}
		}
		
		if (token.isKeyword("trailer")) {
			// readTrailer may recurse back into readXrefTable through Prev, so the whole chain of
			// older sections is read before this call returns.
			readTrailer(reader);			
		} else {
			throw new PdfException("Invalid token at cross-reference table: "+token);
		}
	}

	private void readTrailer(TokenReader reader) throws PdfException {
		PdfObject obj = ObjectParser.readObject(reader, this);
		if (obj instanceof PdfDictionary) {
			PdfDictionary dictionary = (PdfDictionary)obj;
			// Merging happens before Prev is followed, so newer trailer values are already in
			// place when older ones arrive.
			trailer = mergeTrailer(trailer, dictionary);
			
			PdfObject prevObj = dictionary.getDirect("Prev");
			// markXrefOffset returns false for an offset already visited, which ends a Prev chain
			// that loops. A Prev target not starting with "xref" is silently ignored.
			if (prevObj != null && prevObj instanceof PdfNumber && markXrefOffset(prevObj.intValue())) {
				// read the previous entries
				OffsetReader prevReader = new OffsetReader(source, prevObj.intValue());
				LinkedList stack = new LinkedList();
				if (ObjectParser.readToken(prevReader, stack).isKeyword("xref"))
					readXrefTable(prevReader, stack);			
				
			}
		} else 
			  throw new PdfException("Invalid token at cross-reference table: "+obj);
		
	}
	
	/**
	 * Copies into t only the keys t does not already hold, then returns t. For example, a newest
	 * trailer with Size 20 merged with an older one holding Size 12 and Info keeps Size 20 and
	 * gains Info.
	 */
	private PdfDictionary mergeTrailer(PdfDictionary t, PdfDictionary n) {
		if (t == null)
			return n;

		Enumeration keys = n.keys();
		while (keys.hasMoreElements()) {
			String name = (String)keys.nextElement();
			if (t.getDirect(name) == null) // first trailer overrides following trailers
				t.put(name, n.getDirect(name));
		}
		return t;
	}
	
	/**
	 * Used after a scan. It parses W and Index like readXrefStream but records only type 2 rows.
	 * Any PdfException, including one from a Prev stream, is logged and swallowed, so rows stored
	 * before the error stay.
	 */
	private void readXrefStreamLenient(PdfStream xrefStreamDictionary) {
		try {
			PdfArray wObj = (PdfArray)xrefStreamDictionary.get("W");
			if (wObj == null || wObj.size() < 3)
				throw new PdfException("Invalid cross-reference stream widths");
			int widths[] = new int[wObj.size()];
			int fieldsCount = 0;
			for (int i = 0; i < widths.length; i++) {
				widths[i] = wObj.get(i).intValue();
				if (widths[i] < 0 || widths[i] > Integer.MAX_VALUE - fieldsCount)
					throw new PdfException("Invalid cross-reference stream widths");
				fieldsCount += widths[i];
			}
	
			PdfArray index = (PdfArray) xrefStreamDictionary.get("Index");
			
			if (index == null) {
				// This is default
				PdfObject size = xrefStreamDictionary.get("Size");
				if (size == null || !(size instanceof PdfNumber))
					return;
				// valid document should always have Size
				PdfArray defaultIndex = new PdfArray();
				defaultIndex.add(new PdfNumber(0));
				defaultIndex.add(size);
				index = defaultIndex;
			}
	
			byte[] data = xrefStreamDictionary.getData();
			int rowStart = 0;
	
			for (int i = 0; i+1 < index.size(); i += 2) {
				int start = index.get(i).intValue();
				int lenEntries = index.get(i + 1).intValue();
				for (int j = 0; j < lenEntries; j++) {
					if (fieldsCount > data.length - rowStart)
						throw new PdfException("Invalid cross-reference stream data");
					int v = readField(data, rowStart, widths[0]);
					int fieldPos = rowStart + widths[0];
					if (v == 2) { // in object stream

						Integer n = new Integer(readField(data, fieldPos, widths[1]));
						fieldPos += widths[1];
	
						if (objectStreams == null)
							objectStreams = new Hashtable();
	
						ObjectStreamHolder objStream = (ObjectStreamHolder) objectStreams.get(n);
						if (objStream == null) {
							objStream = new ObjectStreamHolder(n, this);
							objectStreams.put(n, objStream);
						}
						
						// only live entries will reference an obj stream that exists
						PdfObjectRef streamRef = new PdfObjectRef(this, n, 0);
						// A compressed row is kept only when its containing stream, as generation
						// 0, is already indexed. Unlike readXrefStream, it then replaces any
						// existing entry for the object.
						if (entries.containsKey(streamRef)) {
							PdfObjectRef objRef = new PdfObjectRef(this, start, 0);
							entries.put(objRef, new CompressedEntry(objStream, objRef));
						}
						
						// The highest compressed object number seen raises maxObjectNumber; other
						// row types are not counted here.
						maxObjectNumber = (start>maxObjectNumber)?start:maxObjectNumber;
					}
					start++;
					rowStart += fieldsCount;
				}
			}
			
			PdfObject prevObj = xrefStreamDictionary.get("Prev");
			// Older xref streams are reached through Prev by reading a whole indirect object;
			// other object types at that offset are ignored.
			if (prevObj != null && prevObj instanceof PdfNumber && markXrefOffset(prevObj.intValue())) {
				int prev = prevObj.intValue();
				OffsetReader reader = new OffsetReader(source, prev);
				PdfObject obj = ObjectParser.readIndirectObject(reader, this);
				if (obj != null && obj instanceof PdfStream) {
					PdfObject type = ((PdfDictionary)obj).get("Type");
					if (type != null && type.isName("xref")) // skip other trailer type obj
						readXrefStreamLenient((PdfStream)obj);
				}
			}
		}  catch (PdfException e) {
	        LicenseValidator.logError( e );
			// error may happen if stream is invalid
		}
	}

	/**
	 * Used for the startxref stream path. W gives the byte width of each row field. For example, W
	 * [1 2 1] makes 4-byte rows, and the row 01 00 0F 00 is type 1, offset 15, generation 0.
	 */
	private void readXrefStream(PdfStream xrefStreamDictionary) throws PdfException {
		PdfArray wObj = (PdfArray)xrefStreamDictionary.get("W");
		if (wObj == null || wObj.size() < 3)
			throw new PdfException("Invalid cross-reference stream widths");
		int widths[] = new int[wObj.size()];
		int fieldsCount = 0;
		for (int i = 0; i < widths.length; i++) {
			widths[i] = wObj.get(i).intValue();
			// Written as a subtraction so the running sum of widths cannot overflow; a negative
			// width or fewer than three widths is rejected.
			if (widths[i] < 0 || widths[i] > Integer.MAX_VALUE - fieldsCount)
				throw new PdfException("Invalid cross-reference stream widths");
			fieldsCount += widths[i];
		}

		PdfArray index = (PdfArray) xrefStreamDictionary.get("Index");
		
		// Without Index the stream covers objects 0 to Size - 1; without a numeric Size no rows
		// are read and Prev is not followed.
		if (index == null) {
			// This is default
			PdfObject size = xrefStreamDictionary.get("Size");
			if (size == null || !(size instanceof PdfNumber))
				return;

			// valid document should always have Size
			PdfArray defaultIndex = new PdfArray();
			defaultIndex.add(new PdfNumber(0));
			defaultIndex.add(size);
			index = defaultIndex;
		}

		byte[] data = xrefStreamDictionary.getData();
		int rowStart = 0;

		// Index holds start and count pairs; an unpaired trailing number is ignored by the i + 1
		// bound.
		for (int i = 0; i+1 < index.size(); i += 2) {
			int start = index.get(i).intValue();
			int lenEntries = index.get(i + 1).intValue();
			
			// Raised for the whole subsection, so numbers of free rows count too. For example,
			// start 5 with 4 entries gives at least 8.
			maxObjectNumber = Math.max(maxObjectNumber, start+lenEntries-1);
			
			for (int j = 0; j < lenEntries; j++) {
				// Checks that one whole row of fieldsCount bytes remains before any field is read,
				// so readField never runs past the end of the data. Written as a subtraction so
				// rowStart + fieldsCount cannot overflow.
				if (fieldsCount > data.length - rowStart)
					throw new PdfException("Invalid cross-reference stream data");
				int v = widths[0] == 0 ? 1 : readField(data, rowStart, widths[0]); // no type field: type 1
				int fieldPos = rowStart + widths[0];
				if (v == 1) // byte offset
					{
					long offset = readField(data, fieldPos, widths[1]);
					fieldPos += widths[1];
					int generation = readField(data, fieldPos, widths[2]);
					fieldPos += widths[2];
					PdfObjectRef objRef = new PdfObjectRef(this, start, generation);
					// Keeps an entry already stored from a newer section, so the latest revision
					// wins.
					if (!entries.containsKey(objRef))
						entries.put(objRef, new InUseEntry(offset));
				} else
					if (v == 2) { // in object stream
					// Compressed objects always get generation 0. Free rows (type 0) are skipped
					// but still advance start and rowStart.
					PdfObjectRef objRef = new PdfObjectRef(this, start, 0);
					if (!entries.containsKey(objRef)) {
						// The second field is the containing stream's object number. The third
						// field, the index inside the stream, is not read here.
						Integer n = new Integer(readField(data, fieldPos, widths[1]));
						fieldPos += widths[1];
	
						if (objectStreams == null)
							objectStreams = new Hashtable();
	
						ObjectStreamHolder objStream = (ObjectStreamHolder) objectStreams.get(n);
						if (objStream == null) {
							objStream = new ObjectStreamHolder(n, this);
							objectStreams.put(n, objStream);
						}
						entries.put(objRef, new CompressedEntry(objStream, objRef));
					}
				}
				start++;
				rowStart += fieldsCount;
			}
		}

		PdfObject prevObj = xrefStreamDictionary.get("Prev");
		// A Prev target must read "N G obj" followed by a stream with Type xref; its reference is
		// recorded before the recursive read.
		if (prevObj != null && prevObj instanceof PdfNumber && markXrefOffset(prevObj.intValue())) {
			int prev = prevObj.intValue();
			OffsetReader reader = new OffsetReader(source, prev);
			LinkedList stack = new LinkedList();
			PdfObject tokenObjIdx = ObjectParser.readToken(reader, stack); // object index
			if (tokenObjIdx instanceof PdfNumber) {
				int objIdx = tokenObjIdx.intValue(); 
				tokenObjIdx = ObjectParser.readToken(reader, stack);
				if (tokenObjIdx instanceof PdfNumber 	// generation
						&& ObjectParser.readToken(reader, stack).isKeyword("obj")) // should be object keyword
				{ 
					int generation = tokenObjIdx.intValue(); 
					tokenObjIdx = ObjectParser.readObject(reader, this);

					if (tokenObjIdx != null && tokenObjIdx instanceof PdfStream) {
						PdfObject type = ((PdfDictionary)tokenObjIdx).get("Type");
						if (type != null && type.isName("xref")) { // skip other trailer type obj
							xrefStreamRefs.add(new PdfObjectRef(this, objIdx, generation));
							readXrefStream((PdfStream)tokenObjIdx);
						}
					}
				}
			}
		}

	}

	/**
	 * Returns true only the first time an offset is seen, which is what the Prev checks rely on.
	 */
	private boolean markXrefOffset(long offset) {
		return xrefOffsets.add(Long.valueOf(offset));
	}

	/**
	 * Reads len bytes as one big-endian unsigned number, e.g. bytes 01 0A 2F with len 3 give
	 * 0x010A2F = 68143; len 0 gives 0 (readXrefStream takes a type field of width 0 as type 1).
	 */
	private int readField(byte[] array, int start, int len) {
		int val = 0;
		for (int i = 0; i < len; i++) 
			val = (val<<8) + (array[i + start] & 0xff);
		return val;
	}

	/**
	 * Returns null for a ref with no entry. Otherwise the entry produces the object, given this
	 * table, the decrypter and the ref.
	 */
	public PdfObject getObject(PdfObjectRef ref) throws PdfException {
		XRefEntry entry = (XRefEntry)entries.get(ref);
		
		if (entry != null)
			return	entry.getObject(this, decrypter, ref);
		
		return null;
	}
	
	public PdfDictionary getTrailer() {
		return trailer;
	}
	
	/**
	 * Pre-increments, so the first added object gets the highest indexed number plus one, always
	 * with generation 0. A container also learns its new reference.
	 */
	public PdfObjectRef addObject(PdfObject object) {
		maxObjectNumber++;
		
		PdfObjectRef newObjRef = new PdfObjectRef(this, maxObjectNumber, 0);

		entries.put(newObjRef, new DirectEntry(object));
		
		if (object instanceof PdfContainer)
			((PdfContainer)object).setReference(newObjRef);
		return newObjRef;
	}
	
	/**
	 * Seeds the map with the object itself, so references inside the graph that resolve back to it
	 * reuse the new ref instead of adding a copy.
	 */
	public PdfObjectRef addResolvedObject(PdfObject object) throws PdfException {
		PdfObjectRef ref = addObject(object);
		Hashtable map = new Hashtable();
		map.put(object, ref);
		if (object instanceof PdfContainer) {
			resolveReferences(object, map);
		}
		return ref;
	}
	
	/**
	 * Only dictionaries and arrays have children; any other object is left unchanged.
	 */
	public void resolveReferences(PdfObject s, Hashtable map) throws PdfException {
		if (s instanceof PdfDictionary) {
			resolveDictRefs((PdfDictionary)s, map);
		} else if (s instanceof PdfArray) {
			resolveArrayRefs((PdfArray)s, map);
		}
	}

	/**
	 * Foreign references are resolved and mapped by the resolved object. Two refs reaching the
	 * same object share one new ref. Refs already owned by this table are left alone.
	 */
	private void resolveArrayRefs(PdfArray array, Hashtable map) throws PdfException {
		for (int i = 0; i < array.size(); i++) {
			PdfObject o = array.getDirect(i);
			if (o instanceof PdfObjectRef) {
				PdfObjectRef ref = (PdfObjectRef)o;
				if (ref.getOwner() == this) continue;
				
				PdfObject obj = ref.resolve();
				if (obj != null) {
					PdfObjectRef newRef = (PdfObjectRef)map.get(obj);
					if (newRef == null) {
						// The object is added and mapped before recursing, so a cycle that leads
						// back to it finds the map entry and stops.
						newRef = addObject(obj); // add object, next loop will resolve the inner references
						map.put(obj, newRef);
						
						resolveReferences(obj, map);
					}
					array.set(i, newRef);
				} else {
					// A reference that resolves to nothing becomes PdfNull, so array positions
					// keep their indices.
					array.set(i, new PdfNull());
				}
			} else if (o instanceof PdfContainer) {
				resolveReferences(o, map);
			}			
		}			
	}

	/**
	 * Same walk as resolveArrayRefs, except that an unresolvable reference removes its key from
	 * the dictionary.
	 */
	private void resolveDictRefs(PdfDictionary dict, Hashtable map) throws PdfException {
		Enumeration names = dict.keys();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			PdfObject o = dict.getDirect(name);
			
			if (o instanceof PdfObjectRef) {
				PdfObjectRef ref = (PdfObjectRef)o;
				if (ref.getOwner() == this) continue;
				PdfObject obj = ref.resolve();
				if (obj != null) {
					PdfObjectRef newRef = (PdfObjectRef)map.get(obj);
					if (newRef == null) {
						newRef = addObject(obj); // add object, next loop will resolve the inner references
						map.put(obj, newRef);
						
						resolveReferences(obj, map);
					}
					dict.put(name, newRef);
				} else {
					dict.remove(name);
				}
				
			} else if (o instanceof PdfContainer) {
				resolveReferences(o, map);
			}			
		}	
	}

	/**
	 * Replaces any entry for ref with the in-memory object. maxObjectNumber is not raised, so ref
	 * should already lie within it.
	 */
	public void setObject(PdfObjectRef ref, PdfObject obj) {
		entries.put(ref, new DirectEntry(obj));
	}
	
	public DataSource getSource() {
		return source;
	}

	public Decryptor getDecrypter() {
		return decrypter;
	}
	
	public void setParent(PdfContainer pc) {
		;
	}

	public PdfContainer getParent() {
		return null;
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * Marks both ID strings with string type 1 when the array has at least two; a PdfException
	 * while reading them is ignored.
	 */
	private void normalizeId() {
		try {
			PdfObject idObj = trailer.get("ID");
			if (idObj != null && idObj instanceof PdfArray) {
				PdfArray id = (PdfArray) idObj;
				if (id.size() >= 2) {
					PdfObject idString = id.get(0);
					if (idString != null && idString instanceof PdfString)
						((PdfString) idString).setStringType(1);
					idString = id.get(1);
					if (idString != null && idString instanceof PdfString)
						((PdfString) idString).setStringType(1);
				}
				if (id.size() > 0 && id.get(0) != null)
					if (id.get(0) instanceof PdfString) {}
	
			}
		} catch (PdfException e) {
			;
		}
	}

	/**
	 * The first ID string is what the constructor hands to Decryptor; it returns null if ID is
	 * absent, not an array, or does not start with a string.
	 */
	public PdfString getFileId() {
		try {
			PdfObject idObj = trailer.get("ID");
			if (idObj != null && idObj instanceof PdfArray) {
				PdfArray id = (PdfArray) idObj;
				if (id.size() > 0 && id.get(0) != null && id.get(0) instanceof PdfString) {
					return (PdfString) id.get(0);
				}
			}
		} catch (PdfException e) {
		}
		return null;
	}
	
	/**
	 * Unlike addResolvedObject, copies are tracked by the source reference in visitedRefs, and
	 * proxies are unwrapped to their targets before storing. A null refToClone stores the root
	 * without recording it.
	 */
	public PdfObjectRef resolveAndStore(PdfObjectRef refToClone, PdfObject objectToClone, Hashtable visitedRefs) throws PdfException {
		PdfObject proxy = objectToClone;
		if (objectToClone instanceof PdfProxy) {			
			proxy = ((PdfProxy)objectToClone).getTarget();
		} 
		PdfObjectRef ref = addObject(proxy);
		if (refToClone != null)
			visitedRefs.put(refToClone, ref);
		if (proxy instanceof PdfContainer)
			resolveNested(proxy, visitedRefs);
		
		return ref;
	}
	
	private void resolveNested(PdfObject s, Hashtable visitedRefs) throws PdfException {
		if (s instanceof PdfDictionary) {
			resolveDictEntries((PdfDictionary)s, visitedRefs);
		} else if (s instanceof PdfArray) {
			resolveArrayEntries((PdfArray)s, visitedRefs);
		}
		
	}

	private void resolveDictEntries(PdfDictionary dict, Hashtable visitedRefs) throws PdfException {
		Enumeration names = dict.keys();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			PdfObject o = dict.getDirect(name);
			
			if (o instanceof PdfObjectRef) {
				PdfObjectRef ref = (PdfObjectRef)o;
				if (ref.getOwner() == this)
					continue;
				
				// Looked up before resolving, so a source ref met again reuses its copy without
				// being resolved a second time.
				PdfObjectRef outRef = (PdfObjectRef)visitedRefs.get(ref);
				
				if (outRef == null) {
					PdfObject obj = ref.resolve();
					if (obj != null) {
						PdfObject proxy = obj;
						if (proxy instanceof PdfProxy) 
							proxy = ((PdfProxy)proxy).getTarget();
						 
						// Added and recorded in visitedRefs before recursing, so cycles through
						// this ref end at the lookup above.
						outRef = addObject(proxy); // add object, next loop will resolve the inner references
						visitedRefs.put(ref, outRef);
						dict.put(name, outRef);
						
						resolveNested(proxy, visitedRefs);
					} else {
						dict.remove(name);						
					}
				} else {
					dict.put(name, outRef);
				}				
			} else if (o instanceof PdfContainer) {
				PdfObject proxy = o;
				// Direct proxies nested in the graph are replaced in place by their targets before
				// their own children are walked.
				if (proxy instanceof PdfProxy) {
					proxy = ((PdfProxy)proxy).getTarget();
					dict.put(name, proxy);
				}
				resolveNested(proxy, visitedRefs);
			}			
		}	
	}


	private void resolveArrayEntries(PdfArray array, Hashtable visitedRefs) throws PdfException {
		for (int i = 0; i < array.size(); i++) {
			PdfObject o = array.getDirect(i);
			if (o instanceof PdfObjectRef) {
				PdfObjectRef ref = (PdfObjectRef)o;
				if (ref.getOwner() == this)
					continue;
				
				// Same order as in resolveDictEntries: lookup, then add and record, then recurse;
				// an unresolvable ref becomes PdfNull instead of being removed.
				PdfObjectRef outRef = (PdfObjectRef)visitedRefs.get(ref);
				
				if (outRef == null) {
					PdfObject obj = ref.resolve();
					if (obj != null) {
						PdfObject proxy = obj;
						if (proxy instanceof PdfProxy) 
							proxy = ((PdfProxy)proxy).getTarget();
						 
						outRef = addObject(proxy); // add object, next loop will resolve the inner references
						visitedRefs.put(ref, outRef);
						array.set(i, outRef);
						
						resolveNested(proxy, visitedRefs);
						
					} else {
						array.set(i, new PdfNull());
						
					}
				} else {
					array.set(i, outRef);
				}				
			} else if (o instanceof PdfContainer) {
				PdfObject proxy = o;
				if (proxy instanceof PdfProxy) {
					proxy = ((PdfProxy)proxy).getTarget();
					array.set(i, proxy);
				}
				resolveNested(proxy, visitedRefs);
			}			
		}		
	}


	/**
	 * Searches only the last 2 KB, or the whole source if it is shorter. The constructor has
	 * already rejected an empty source, so buf holds at least one byte.
	 */
	private long findStartXrefOffset() throws IOException, PdfException {

		byte[] pattern = "startxref".getBytes();

		int pos = pattern.length-1;
		int SEARCH_BACK_LENGTH = 2*1024;
		
		// For example, a 5000-byte source gives backStart 2952 and a 2048-byte buffer.
		long backStart = source.length() - SEARCH_BACK_LENGTH;
		if (backStart < 0) {
			backStart = 0;
			SEARCH_BACK_LENGTH = (int)source.length();
		}

		byte[] buf = new byte[SEARCH_BACK_LENGTH];
		source.read(backStart, buf, 0, buf.length);
		
		int currPos = buf.length - 1;
		byte c = buf[currPos];
		
		// naive string, pattern finder
		while(true) {
			// Matches the pattern backwards from its last character; pos counts down the
			// characters still to match.
			if (c == pattern[pos]) {
				pos--;
			} else if (c == pattern[pattern.length - 1])
					pos = pattern.length - 2;
				else
					pos = pattern.length - 1;
			
			// pos drops below zero on the keyword's first byte, so the returned offset is where
			// "startxref" begins.
			if (pos < 0) {
				// pattern found
				return backStart + currPos;
			}
			
			currPos--;
			if (currPos < 0) {
				// pattern not found
				return -1;
			}
			c = buf[currPos];
		}
		
	}
	
	/**
	 * Loads every trailer value that is a reference. A reference with no entry throws, which
	 * readXref turns into a reconstruction.
	 */
	private void loadObjects() throws PdfException {
		if (trailer == null)
			throw new PdfException("Missing PDF Trailer");
		
		Enumeration objs = trailer.elements();
		
		while (objs.hasMoreElements()) {
			PdfObject ref = (PdfObject)objs.nextElement();
			if (ref instanceof PdfObjectRef) {
				XRefEntry entry = (XRefEntry)entries.get(ref);
				
				if (entry == null) {
					// invalid reference
					throw new PdfException("Missing object: "+ref);
				}
				
				entry.load(this, (PdfObjectRef)ref);
				
			}
		}
	}
	
	/**
	 * xrefKind stays KIND_NONE for a classic table. It becomes KIND_STREAM when the index came
	 * from an xref stream at startxref or at a scanned offset, and KIND_HYBRID when a scanned
	 * trailer is an xref stream or points at one through XRefStm.
	 */
	protected static final int KIND_NONE = 0;
	protected static final int KIND_STREAM = 1;
	protected static final int KIND_HYBRID = 2;
	
	protected int xrefKind = KIND_NONE;
}
