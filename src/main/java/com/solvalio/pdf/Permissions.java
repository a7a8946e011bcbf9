/*
 * Normalizes a /P value once in the constructor, forcing the reserved bits to 1 and bits 1-2 to 0.
 * Each permission question then tests one bit of that stored value. Owner rights are a separate
 * flag that the permission queries never consult.
 */
package com.solvalio.pdf;

/**
 * The user access permissions of an encrypted document: the /P value of its Encrypt dictionary
 * (ISO 32000-1 Table 22). Bit 1 is the lowest bit.
 */
public class Permissions {
	// Bits 7-8 and 13-32 are reserved and must be 1, bits 1-2 must be 0.
	private static final int RESERVED = 0xFFFFF0C0;

	private int value;
	private boolean ownerRights;

	/**
	 * No restrictions, with owner rights: what an unencrypted document reports.
	 */
	public Permissions() {
		// -4 has every bit set except bits 1 and 2, so every permission is granted.
		this(-4, true);
	}

	/**
	 * The permissions of a P value, without owner rights.
	 */
	public Permissions(int p) {
		this(p, false);
	}

	/**
	 * The permissions of a P value, with owner rights when the owner password was given.
	 */
	public Permissions(int p, boolean ownerRights) {
		// For example, p = 4 (print only) becomes 0xFFFFF0C4, so canPrint holds and canModify does
		// not.
		this.value = (p | RESERVED) & ~3;
		this.ownerRights = ownerRights;
	}

	public boolean hasOwnerRights() {
		return ownerRights;
	}

	/** Bit 3. */
	public boolean canPrint() {
		return isSet(3);
	}

	/** Bit 4. */
	public boolean canModify() {
		return isSet(4);
	}

	/** Bit 6. */
	public boolean canModifyAnnotations() {
		return isSet(6);
	}

	/** Bit 9, or bit 6 which allows form filling too. */
	public boolean canFillForms() {
		return isSet(9) || isSet(6);
	}

	/** Bit 11. */
	public boolean canAssemble() {
		return isSet(11);
	}

	/**
	 * The P value to write, reserved bits set as the specification requires.
	 */
	public int getValue() {
		return value;
	}

	private boolean isSet(int bit) {
		return (value & (1 << (bit - 1))) != 0;
	}
}
