/*
 * A free cross-reference entry that records the next free object number in the place where an
 * in-use entry writes its offset.
 */
package com.solvalio.pdf.writer;

/**
 * One free cross-reference row, linked to the next free object number.
 */
public class XRefFreeEntry extends XRefEntry
{
	private int nextFree;

	public XRefFreeEntry(int objectNumber, int generation)
	{
		super(objectNumber, generation, 0);
	}

	public int getNextFree()
	{
		return nextFree;
	}

	public void setNextFree(int nextFree)
	{
		this.nextFree = nextFree;
	}

	public String formatEntry(long offset)
	{
		// The row's first field is nextFree, formatted as an offset would be, followed by the
		// generation and the f marker.
		return offsetFormat.format(nextFree) + " " + generationFormat.format(generation) + " f \n";
	}
}
