/*
 * Collects cross-reference entries for objects written to a PDF output and emits them either as a
 * classic xref table or as a cross-reference stream. Offsets are stored relative to a start offset
 * passed in at write time. A non-incremental writer begins with the free entry for object 0,
 * generation 65535, which heads the free list; an incremental one records only the objects it is
 * given. Both write methods sort entries by object number, then either emit subsections of
 * consecutive numbers or, on a full rewrite, fill every gap with a free entry so numbering runs
 * from 0 without holes.
 */
package com.solvalio.pdf.writer;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfLong;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.core.util.ByteBuffer;
import com.solvalio.core.util.PdfOutput;
import com.solvalio.content.XRefTable;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Vector;

public class XRefWriter
{
	/**
	 * When true, the stream gets a Prev entry and no free entry 0 is added up front.
	 */
	private boolean incremental;
	/**
	 * Holds XRefEntry values, which stay unsorted until a write method sorts them in place.
	 */
	private Vector entries;

	private static final DecimalFormat offsetFormat = new DecimalFormat("0000000000");
	private static final DecimalFormat generationFormat = new DecimalFormat("00000");

	public XRefWriter(boolean incremental)
	{
		this.incremental = incremental;

		entries = new Vector();

		if(!this.incremental)
			entries.addElement(new XRefFreeEntry(0, 65535));
	}

	public void addEntry(PdfObjectRef objectReference, long offset)
	{
		entries.addElement(new XRefEntry(objectReference.getObjectNumber(), objectReference.getGeneration(), offset));
	}

	/**
	 * Writes the xref stream as a new indirect object at the output's current position and returns
	 * that position plus startOffset, the value for startxref. There must be at least one entry,
	 * since the first sorted entry seeds the offset scan. Size is the stream's own object number
	 * plus one, so that number is taken to be the highest.
	 */
	public long writeXrefStream(XRefTable xrefTable, PdfOutput pdfOutput, long startOffset, long prevXrefStart,
			boolean fullRewrite)
	throws IOException, PdfException
	{
		PdfDictionary trailer = xrefTable.getTrailer();

		// The stream is built on the trailer dictionary, since an xref stream's dictionary also
		// serves as the trailer.
		PdfStream xrefStream = new PdfStream(trailer);

		PdfObjectRef xrefRef = xrefTable.addObject(xrefStream);

		xrefStream.put("Type", new PdfName("XRef"));
		xrefStream.put("Size", new PdfNumber(xrefRef.getObjectNumber() + 1));

		if(!incremental)
			xrefStream.remove("Prev");
		else
			xrefStream.put("Prev", new PdfLong(prevXrefStart));

		Collections.sort(entries);

		long maxOffset;

		// A full rewrite covers every object from 0 to the last one, with no Index, so only the
		// largest offset is needed here.
		if(fullRewrite)
		{
			xrefStream.remove("Index");

			maxOffset = ((XRefEntry)entries.get(0)).getOffset() + startOffset;

			for(int i = 1; i < entries.size(); i++)
				maxOffset = Math.max(maxOffset, ((XRefEntry)entries.get(i)).getOffset() + startOffset);
		}
		else
		{
			XRefEntry entry = (XRefEntry)entries.get(0);

			int subsectionStart = entry.getObjectNumber();
			int subsectionLast = subsectionStart;
			maxOffset = entry.getOffset()+startOffset;

			PdfArray index = new PdfArray();

			for(int i = 1; i < entries.size(); i++)
			{
				entry = (XRefEntry)entries.get(i);

				maxOffset = Math.max(maxOffset, entry.getOffset() + startOffset);

				// A gap in numbering closes the current subsection as a start and count pair;
				// objects 3, 4 and 7 give 3 2, and a new subsection starts at 7.
				if(entry.getObjectNumber() != subsectionLast + 1)
				{
					index.add(new PdfNumber(subsectionStart));
					index.add(new PdfNumber(subsectionLast - subsectionStart + 1));
					subsectionStart = entry.getObjectNumber();
				}
				subsectionLast = entry.getObjectNumber();
			}

			// The stream's own entry is written last, so its number joins the final subsection
			// when it follows directly (objects 7 and 8 with stream 9 give 7 3); otherwise it
			// forms a subsection of one.
			if(xrefRef.getObjectNumber()==subsectionLast + 1)
			{
				subsectionLast++;
				index.add(new PdfNumber(subsectionStart));
				index.add(new PdfNumber(subsectionLast - subsectionStart + 1));
			}
			else
			{
				index.add(new PdfNumber(subsectionStart));
				index.add(new PdfNumber(subsectionLast - subsectionStart + 1));
				index.add(new PdfNumber(xrefRef.getObjectNumber()));
				index.add(new PdfNumber(1));
			}

			xrefStream.put("Index", index);
		}

		// The current position is included because the stream's own offset is the largest one
		// written.
		int maxOffsetSize = bytesNeeded(Math.max(maxOffset, pdfOutput.getPosition() + startOffset));

		// W is 1 n 1: one type byte, n offset bytes and one generation byte, which is always
		// written as 0.
		PdfArray w = new PdfArray();

		w.add(new PdfNumber(1));
		w.add(new PdfNumber(maxOffsetSize));
		w.add(new PdfNumber(1));

		xrefStream.put("W", w);

		ByteBuffer xrefData = new ByteBuffer();

		if(fullRewrite)
		{
			int lastObject = 0;

			// Entry 0 heads the free list, and each gap links to the next one found. Objects 0, 1
			// and 4 add free entries 2 and 3, with 0 pointing to 2 and 2 pointing to 3.
			XRefFreeEntry firstFree = new XRefFreeEntry(0, 65535);
			Vector allEntries = new Vector();
			allEntries.add(firstFree);

			XRefFreeEntry previousEntry = firstFree;

			// Starts at 1 because sorted position 0 is taken to be object 0, already added as the
			// free head.
			for(int i = 1; i < entries.size(); i++)
			{
				XRefEntry entry = (XRefEntry)entries.get(i);

				while(entry.getObjectNumber() > lastObject + 1)
				{
					XRefFreeEntry freeEntry = new XRefFreeEntry(lastObject + 1, 0);
					allEntries.add(freeEntry);
					lastObject++;
					previousEntry.setNextFree(lastObject);
					previousEntry = freeEntry;
				}


				allEntries.add(entry);
				lastObject = entry.getObjectNumber();
			}

			// Numbers between the last entry and the stream's own number are added as free
			// entries.
			while(xrefRef.getObjectNumber() > lastObject + 1)
				allEntries.add(new XRefFreeEntry(++lastObject, 0));

			for(int i = 0; i < allEntries.size(); i++)
			{
				XRefEntry entry = (XRefEntry)allEntries.get(i);

				if(entry instanceof XRefFreeEntry)
				{
					// A free entry stores the next free object number in the offset field.
					xrefData.write((byte)0);
					writeBigEndian(xrefData, ((XRefFreeEntry)entry).getNextFree(), maxOffsetSize);
				}
				else
				{
					xrefData.write((byte)1);
					writeBigEndian(xrefData, entry.getOffset()+startOffset, maxOffsetSize);
				}
				xrefData.write((byte)0);
			}
		}
		else
		{
			for(int i = 0; i < entries.size(); i++)
			{
				XRefEntry entry = (XRefEntry)entries.get(i);
				if (entry.getObjectNumber() == 0)
				{
					xrefData.write((byte)0);
				}
				else
				{
					xrefData.write((byte)1);
				}
				
				writeBigEndian(xrefData, entry.getOffset()+startOffset, maxOffsetSize);
				xrefData.write((byte)0);
			}
		}

		// Appends the stream's own type-1 entry; its offset is where the obj header is about to be
		// written.
		xrefData.write((byte)1);

		long startxref = (pdfOutput.getPosition() + startOffset);

		writeBigEndian(xrefData, startxref, maxOffsetSize);
		xrefData.write((byte)0);

		xrefStream.setData(xrefData.toByteArray());
		// The rows are raw, so no predictor parameters may remain from the trailer.
		xrefStream.remove("DecodeParms");

		pdfOutput.write(xrefRef.getObjectNumber() + " " + xrefRef.getGeneration() + " obj\n");

		xrefStream.writeTo(pdfOutput, null, xrefRef.getObjectNumber(), xrefRef.getGeneration());

		pdfOutput.write("\nendobj\n");

		return startxref;
	}

	/**
	 * Returns the smallest byte count, from 1 to 8, whose range holds the value: 255 needs 1, 256
	 * needs 2 and 70000 needs 3.
	 */
	private int bytesNeeded(long value)
	{
		for(int i = 1; i < 8; i++)
		{
			if(value < Math.pow(256, i))
				return i;
		}

		return 8;
	}

	/**
	 * Writes the low bytes of value, most significant first; 0x012345 over 3 bytes gives 01 23 45.
	 * Higher bytes are dropped.
	 */
	private void writeBigEndian(ByteBuffer buffer, long value, int bytes)
	{
		long mask = 255;
		int shift = (bytes - 1) * 8;

		for(int i = 0; i < bytes; i++)
		{
			buffer.write((byte)((value >> shift) & mask));
			shift -= 8;
		}
	}

	/**
	 * Returns 0 when there are no entries.
	 */
	public int maxObjectNumber()
	{
		int maxNumber = 0;

		// find the largest object number
		for(int i = 0; i < entries.size(); i++)
		{
			XRefEntry entry = (XRefEntry)entries.get(i);
			maxNumber = (entry.getObjectNumber()>maxNumber?entry.getObjectNumber():maxNumber);
		}

		return maxNumber;
	}

	/**
	 * Writes the classic table with every offset shifted by offset. Without fullRewrite,
	 * consecutive numbers form subsections, so entries 0, 1, 2, 5 and 6 give "0 3" then "5 2".
	 * With fullRewrite, one subsection runs from 0 to the largest number, with gaps filled by
	 * linked free entries; this relies on the first sorted entry being object 0.
	 */
	public void writeXrefTable(PdfOutput pdfOutput, long offset, boolean fullRewrite)
	throws IOException
	{
		Collections.sort(entries);

		pdfOutput.write("xref\n");

		if(!fullRewrite)
		{
			int subsectStart = 0;
			// At least one entry is required.
			XRefEntry previousEntry = (XRefEntry)entries.get(0);

			for(int i = 1; i < entries.size(); i++)
			{
				XRefEntry entry = (XRefEntry)entries.get(i);

				if(entry.getObjectNumber() != previousEntry.getObjectNumber() + 1)
				{
					writeSubsection(pdfOutput, subsectStart, i-1, offset);
					subsectStart = i;
				}

				previousEntry = entry;
			}

			writeSubsection(pdfOutput, subsectStart, entries.size()-1, offset);
		}
		else
		{
			// find the largest object number
			pdfOutput.write("0 " + (maxObjectNumber() + 1) + "\n" );

			int lastObject = 0;

			XRefFreeEntry firstFree = new XRefFreeEntry(0, 65535);
			Vector allEntries = new Vector();
			allEntries.add(firstFree);

			XRefFreeEntry previousEntry = firstFree;

			for(int i = 1; i < entries.size(); i++)
			{
				XRefEntry entry = (XRefEntry)entries.get(i);

				while(entry.getObjectNumber() > lastObject + 1)
				{
					XRefFreeEntry freeEntry = new XRefFreeEntry(lastObject + 1, 0);
					allEntries.add(freeEntry);
					lastObject++;
					previousEntry.setNextFree(lastObject);
					previousEntry = freeEntry;
				}


				allEntries.add(entry);
				lastObject = entry.getObjectNumber();
			}

			for(int i = 0; i < allEntries.size(); i++)
				pdfOutput.write(((XRefEntry)allEntries.get(i)).formatEntry(offset));

		}
	}

	/**
	 * Writes the entries at list positions first to last under a header of the first object number
	 * and the count. Object 0 is always written as the free head with generation 65535; every
	 * other entry becomes a 20-byte in-use line.
	 */
	private void writeSubsection(PdfOutput pdfOutput, int first, int last, long offset)
	throws IOException
	{
		int subsectionStart = ((XRefEntry)entries.get(first)).getObjectNumber();

		pdfOutput.write(subsectionStart + " " + (last-first+1) + "\n");

		for(int j = first; j <= last; j++)
		{
			XRefEntry entry = (XRefEntry)entries.get(j);
			if (entry.getObjectNumber() == 0)
			{
				pdfOutput.write(offsetFormat.format(0) + " 65535 f \n");
			}
			else
			{
				String xrefEntryStr = offsetFormat.format(entry.getOffset()+offset) + " " +
									  generationFormat.format(entry.getGeneration()) + " n \n";
				
				pdfOutput.write(xrefEntryStr);
			}
		}
	}
}
