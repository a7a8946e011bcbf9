package com.solvalio.render.font;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.EndOfContent;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.content.ObjectParser;
import com.solvalio.pdf.util.CodeMap;
import com.solvalio.core.io.PeekableInput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class CMapParser extends CMapBase {
	
	private int writingMode;

	private boolean codeSpaceOverlap = false;
	private CharMap charMap;
	private PdfObject usedCMap = null;
	/** Set while the superclass constructor parses, so it has no initializer. */
	private Hashtable unicodes;

	public CMapParser(InputStream ins) throws PdfException {
		super(ins);
	}
	
	public CMapParser(String cmapName) throws PdfException {
		super(cmapName);
	}

	protected void parseCMap(InputStream ins) throws PdfException {
		PeekableInput pinput = new PeekableInput(ins);
		
		PdfObject result = ObjectParser.parse(pinput, null);
		while (!(result instanceof EndOfContent)) {
			if (result.isName("WMode")) {
				result = ObjectParser.parse(pinput, null);
				if (result instanceof PdfNumber) {
					writingMode = ((PdfNumber) result).intValue();
				}
			} else if (result.isKeyword("usecmap")) {
				// the token before "usecmap" names the bundled CMap to include
				if (usedCMap != null) {
					ins = getClass().getResourceAsStream("/cmaps/" + ((PdfName) usedCMap).getName());
					if (ins != null) {
						try {
							parseEmbeddedCMap(ins);
						} finally {
							try {
								ins.close();
							} catch (IOException e) {
							}
						}
					}
				}
			} else {
				parseOperator(pinput, result);
			}
			usedCMap = result;
			result = ObjectParser.parse(pinput, null);
		}
	}
	
	protected void reset() {
		super.reset();
		if (codeSpaceOverlap && charMap != null) {
			charMap.clear();
		}
	}
	
	private void parseEmbeddedCMap(InputStream ins) throws PdfException {
		PeekableInput pinput = new PeekableInput(ins);
		
		PdfObject result = ObjectParser.parse(pinput, null);
		while (!(result instanceof EndOfContent)) {
			parseOperator(pinput, result);
			result = ObjectParser.parse(pinput, null);
		}
	}
	
	private void parseOperator(PeekableInput pinput, PdfObject result) throws PdfException {
		if (result.isKeyword("endcmap")) {
			return;
		} else if (result.isKeyword("begincodespacerange")) {
			parseCodeSpaceRanges(pinput);
		} else if (result.isKeyword("beginnotdefrange")) {
			parseNotdefRanges(pinput);
		} else if (result.isKeyword("beginnotdefchar")) {
			parseNotdefChars(pinput);
		} else if (result.isKeyword("begincidchar")) {
			parseCodeMappings(pinput, "endcidchar", cidCodes, cidChars);
		} else if (result.isKeyword("begincidrange")) {
			parseRangeMappings(pinput, "endcidrange");
		} else if (result.isKeyword("beginbfchar")) {
			parseUnicodeMappings(pinput, "endbfchar", false);
		} else if (result.isKeyword("beginbfrange")) {
			parseUnicodeMappings(pinput, "endbfrange", true);
		}
	}

	/**
	 * The bfchar pairs (code, text) or bfrange triples (first, last, text or array of texts) of a
	 * ToUnicode CMap; in a range the last byte of the text counts up with the code.
	 */
	private void parseUnicodeMappings(PeekableInput pinput, String endOperator, boolean ranges) throws PdfException {
		if (unicodes == null)
			unicodes = new Hashtable();
		PdfObject result = ObjectParser.parse(pinput, null);
		while (!(result instanceof EndOfContent) && !result.isKeyword(endOperator)) {
			long first = toCode((PdfString) result);
			long last = ranges ? toCode((PdfString) ObjectParser.parse(pinput, null)) : first;
			PdfObject dest = ObjectParser.parse(pinput, null);
			if (dest.isKeyword("[")) {
				for (long code = first; !(dest = ObjectParser.parse(pinput, null)).isKeyword("]"); code++)
					if (dest instanceof PdfString)
						unicodes.put(new Long(code), utf16(((PdfString) dest).getBytes(), 0));
			} else if (dest instanceof PdfString) {
				for (long code = first; code <= last && code - first < 65536; code++)
					unicodes.put(new Long(code), utf16(((PdfString) dest).getBytes(), (int) (code - first)));
			}
			result = ObjectParser.parse(pinput, null);
		}
	}

	private static String utf16(byte[] b, int add) {
		char[] chars = new char[b.length / 2];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) ((b[2 * i] & 0xFF) << 8 | b[2 * i + 1] & 0xFF);
		if (chars.length > 0)
			chars[chars.length - 1] += add;
		return new String(chars);
	}

	/**
	 * The text a code stands for in a ToUnicode CMap, or null.
	 */
	public String toUnicode(long code) {
		return unicodes == null ? null : (String) unicodes.get(new Long(code));
	}
	
	protected void parseNotdefRanges(PeekableInput pinput) throws PdfException {
		PdfObject result = ObjectParser.parse(pinput, null);
		while (!(result instanceof EndOfContent)) {
			if (result.isKeyword("endnotdefrange")) {
				return;
			}
			if (result instanceof PdfString) {
				CidRange range = readRange(pinput, (PdfString) result);
				if (!notdefOverlap && lastNotdefRange != null && lastNotdefRange.compareTo(range) > 0) {
					notdefOverlap = true;
				}
				lastNotdefRange = range;
				notdefRanges.add(range);
				notdefRangeLookup.add(new CidRange(range.cid, range.cid + range.end - range.start, (int) range.start));				
			}
			result = ObjectParser.parse(pinput, null);
		}
	}
	
	protected void parseRangeMappings(PeekableInput pinput, String endOperator) throws PdfException {
		PdfObject result = ObjectParser.parse(pinput, null);
		while (!(result instanceof EndOfContent)) {
			if (result.isKeyword(endOperator)) {
				return;
			}
			if (result instanceof PdfString) {
				CidRange range = readRange(pinput, (PdfString) result);
				if (!cidOverlap && lastCidRange != null && lastCidRange.compareTo(range) > 0) {
					cidOverlap = true;
				}
				lastCidRange = range;
				cidRanges.add(range);
				cidRangeLookup.add(new CidRange(range.cid, range.cid + range.end - range.start, (int) range.start));				
			}
			result = ObjectParser.parse(pinput, null);
		}
	}

	protected void parseNotdefChars(PeekableInput pinput) throws PdfException {
		parseCodeMappings(pinput, "endnotdefchar", notdefCodes, notdefChars);
	}
	
	protected void parseCodeMappings(PeekableInput pinput, String endOperator, CodeMap map, Hashtable table) throws PdfException {
		PdfObject result = ObjectParser.parse(pinput, null);
		while (!(result instanceof EndOfContent)) {
			if (result.isKeyword(endOperator)) {
				return;
			}
			
			if (result instanceof PdfString) {
				PdfString srcString = (PdfString) result;
				result = ObjectParser.parse(pinput, null);
				if (!(result instanceof PdfNumber)) {
					throw new PdfException("Invalid CMap mapping.");
				}
				
				long srcCode = toCode(srcString);
				int destChar = result.intValue();
				
				map.put(srcCode, new Integer(destChar));
				table.put(new Integer(destChar), new Long(srcCode));
			}
			
			result = ObjectParser.parse(pinput, null);
		}
	}
	
	private void parseCodeSpaceRanges(PeekableInput pinput) throws PdfException {
		// a later block, or the CMap's own after a usecmap, adds to the ranges already read
		if (charMap == null)
			charMap = new CharMap();

		PdfObject result = ObjectParser.parse(pinput, null);
		CodeSpaceRange lastRange = null;
		while (!(result instanceof EndOfContent)) {
			if (result.isKeyword("endcodespacerange")) {
				return;
			}

			if (result instanceof PdfString) {
				PdfString start = (PdfString) result;
				result = ObjectParser.parse(pinput, null);
				if (!(result instanceof PdfString)) {
					throw new PdfException("Invalid CMap mapping.");
				}
				PdfString end = (PdfString) result;
				
				long startCh = toCode(start);
				long endCh = toCode(end);
				int bytesToRead = start.getBytes().length;
				
				CodeSpaceRange range = new CodeSpaceRange(startCh, endCh, bytesToRead);
				// remember when the ranges do not arrive in ascending order
				if (!codeSpaceOverlap && lastRange != null && lastRange.compareTo(range) > 0) {
					codeSpaceOverlap = true;
				}
				lastRange = range;
				charMap.add(lastRange);
			}
			
			result = ObjectParser.parse(pinput, null);
		}
	}
	
	public int readChar(StringBuffer buffer, char[] chars, int index) {
		int bytesToRead = 2;
		CodeSpaceRange range = (CodeSpaceRange) charMap.find(chars[index]);
		if (range != null) {
			bytesToRead = range.getLength();
		}
		
		int code = 0;
		for (int i = 0; i < bytesToRead && index + i < chars.length; i++) {
			code = (code << 8) + chars[index + i];
		}
		
		Object mapped = lookupCode(code);
		if (mapped == null) {
			buffer.append('\u0000');
		} else if (mapped instanceof Long) {
			buffer.append((char) ((Long) mapped).intValue());
		} else if (mapped instanceof Integer) {
			buffer.append((char) ((Integer) mapped).intValue());
		} 
		
		return bytesToRead;
	}

	public int getWritingMode() {
		return writingMode;
	}
	
	public Object lookupChar(char c) {
		Object ret = null;
		ret = notdefChars.get(new Integer(c));
		if (ret == null) {
			CidRange range = notdefRangeLookup.find(c);
			if (range != null) {
				ret = new Long(range.map(c));
			}
		}
		
		if (ret == null) {
			ret = cidChars.get(new Integer(c));
		}
		
		if (ret == null) {
			CidRange range = cidRangeLookup.find(c);
			if (range != null) {
				ret = new Long(range.map(c));
			}
		}
		
		return ret;
	}
	
	public char mapChar(char c) {
		Object ret = lookupChar(c);
		char newChar = ' ';
		if (ret != null) {
			if (ret instanceof Long) {
				newChar = (char)((Long) ret).intValue();
			} else if (ret instanceof Integer) {
				newChar = (char)((Integer) ret).intValue();
			} else {
				newChar = ((String) ret).charAt(0);
			}
		}
		return newChar;
	}
	
	
	private CidRange readRange(PeekableInput pinput, PdfString startString) throws PdfException {
		PdfObject result = ObjectParser.parse(pinput, null);
		if (!(result instanceof PdfString)) {
			throw new PdfException("Invalid CMap mapping.");
		}
		PdfString endString = (PdfString) result;

		long start = toCode(startString);
		long end = toCode(endString);
		
		result = ObjectParser.parse(pinput, null);
		if (!(result instanceof PdfNumber)) {
			throw new PdfException("Invalid CMap mapping.");
		}
		
		int cid = ((PdfNumber) result).intValue();
		
		return new CidRange(start, end, cid);
	}
}
