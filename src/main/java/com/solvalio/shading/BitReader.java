/*
 * Reads unsigned bit fields, most significant bit first, from a byte array, keeping a bit cursor
 * that each successful readBits call advances.
 */
package com.solvalio.shading;

public class BitReader {
	private byte[] data;
	private int bitPosition;
	private int[] bitMasks = { 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, 0xFF };

	public BitReader(byte[] byteArray) {
		data = byteArray;
		bitPosition = 0;
	}

	/**
	 * Returns -1 without moving the cursor when fewer bits remain than requested; from the byte
	 * 0xB4, readBits(3) takes (0xB4 >> 5) & 0x07 = 5.
	 */
	public long readBits(int bits) {
		if (bits > data.length * 8 - bitPosition) {
			return -1;
		}

		int index = bitPosition / 8;
		int startOffset = bitPosition % 8; // 0 to 7
		int bitsAvailable = 8 - startOffset;

		if (bitsAvailable >= bits) {
			int value = (data[index] >> (bitsAvailable - bits)) & bitMasks[bits - 1];
			bitPosition += bits;
			return value;
		}

		long value = data[index++] & bitMasks[bitsAvailable - 1]; // grab remaining bits of the current byte
		int remaining = bits - bitsAvailable;

		while (remaining >= 8) {
			value = (value << 8) + (data[index++] & 0xFF);
			remaining -= 8;
		}

		if (remaining > 0) {
			value = (value << remaining) + ((data[index] >> (8 - remaining)) & bitMasks[remaining - 1]);
		}

		bitPosition += bits;

		return value;
	}

	public int remainingBits() {
		return data.length * 8 - bitPosition;
	}
}
