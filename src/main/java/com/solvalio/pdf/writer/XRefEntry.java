/*
 * Holds one in-use cross-reference entry: object number, generation and byte offset, relative to a
 * base given when it is written. Entries sort by object number only, so two entries with the same
 * number compare equal whatever their generation. formatEntry produces the fixed 20-byte table
 * line; an offset of 17 with base 100 gives "0000000117 00000 n " followed by a newline.
 */
package com.solvalio.pdf.writer;

import java.text.DecimalFormat;

public class XRefEntry implements Comparable
{
	protected int objectNumber;
	protected int generation;
	protected long offset;

	protected static final DecimalFormat offsetFormat = new DecimalFormat("0000000000");
	protected static final DecimalFormat generationFormat = new DecimalFormat("00000");

	public XRefEntry(int objectNumber, int generation, long offset)
	{
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.offset = offset;
	}

	public int compareTo(Object o)
	{
		if(o instanceof XRefEntry)
		{
			XRefEntry other = (XRefEntry)o;

			if(this.getObjectNumber() < other.getObjectNumber())
				return -1;
			else if(this.getObjectNumber() > other.getObjectNumber())
				return 1;
			else
				return 0;
		}
		else
			throw new ClassCastException();
	}

	public long getOffset()
	{
		return offset;
	}

	public int getObjectNumber()
	{
		return objectNumber;
	}

	public int getGeneration()
	{
		return generation;
	}

	public String formatEntry(long base)
	{
		return offsetFormat.format(this.offset + base) + " " + generationFormat.format(generation) + " n \n";
	}
}
