/*
 * Implements the PDF standard security handler for both reading and writing. The reading
 * constructor parses and validates /Encrypt, then authenticate turns a password into fileKey. The
 * writing constructor derives O and U (plus OE, UE and Perms for AES-256) from new passwords and
 * builds the dictionary. Afterwards, decrypt and encrypt derive a per-object key from fileKey, or
 * use fileKey directly from revision 5 on. They run RC4 or AES through a fresh JCE cipher on each
 * call.
 */
package com.solvalio.pdf.crypto;

import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler: RC4 and AES encryption of strings and streams, keyed by the
 * user or owner password (ISO 32000-1 7.6.3, ISO 32000-2 for revision 6).
 */
public class Decryptor {
	/**
	 * pad() fills short passwords from these 32 bytes, and computeU uses them as its fixed input.
	 */
	private static final byte[] PAD = {
		(byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
		(byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
		(byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
		(byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A};
	/**
	 * Added to the object key's MD5 input only in AES mode.
	 */
	private static final byte[] SALT = {0x73, 0x41, 0x6C, 0x54}; // "sAlT"

	// The cipher for strings and streams.
	private static final int IDENTITY = 0;
	private static final int RC4 = 1;
	private static final int AES = 2;

	/**
	 * One shared generator supplies file keys, salts and IVs.
	 */
	private static SecureRandom random = new SecureRandom();

	private PdfDictionary encrypt;
	private int version;
	private int revision;
	/**
	 * IDENTITY makes encrypt and decrypt return data unchanged.
	 */
	private int mode;
	// In bytes.
	private int keyLength;
	/**
	 * The raw /P value, hashed into the file key as four little-endian bytes.
	 */
	private int p;
	private boolean encryptMetadata = true;
	/**
	 * At least 32 bytes once the reading constructor accepts them; revisions 5 and 6 need 48.
	 */
	private byte[] o;
	private byte[] u;
	private byte[] oe;
	private byte[] ue;
	/**
	 * Never null: a missing ID becomes an empty array.
	 */
	private byte[] id;
	private byte[] fileKey;
	/**
	 * Once true it stays true, since authenticate only ORs it in.
	 */
	private boolean owner;
	private String password;

	/**
	 * Opens: encrypt is the file's /Encrypt dictionary, id the first file ID's bytes. The password
	 * (params may be null, or its password null: both mean "") is tried as user password, then as
	 * owner password; neither throws a PdfException "Invalid password".
	 */
	public Decryptor(PdfDictionary encrypt, EncryptionParams params, byte[] id) throws PdfException, IOException {
		PdfObject filter = encrypt.get("Filter"); //$NON-NLS-1$
		if (filter == null || !filter.isName("Standard")) //$NON-NLS-1$
			throw new PdfException(new StringBuffer("Unsupported security handler: ").append(filter).toString()); //$NON-NLS-1$
		this.encrypt = encrypt;
		this.id = id == null ? new byte[0] : id;
		// Absent numbers read as 0, and a non-string O, U, OE or UE reads as null.
		version = intValue(encrypt.get("V")); //$NON-NLS-1$
		revision = intValue(encrypt.get("R")); //$NON-NLS-1$
		p = intValue(encrypt.get("P")); //$NON-NLS-1$
		o = bytes(encrypt.get("O")); //$NON-NLS-1$
		u = bytes(encrypt.get("U")); //$NON-NLS-1$
		oe = bytes(encrypt.get("OE")); //$NON-NLS-1$
		ue = bytes(encrypt.get("UE")); //$NON-NLS-1$
		PdfObject em = encrypt.get("EncryptMetadata"); //$NON-NLS-1$
		if (em instanceof PdfBoolean)
			encryptMetadata = ((PdfBoolean)em).booleanValue();
		int length = intValue(encrypt.get("Length")); //$NON-NLS-1$

		// Key length in bytes by /V: V 2 with Length 128 gives 16, with Length 40 gives 5, and
		// with no Length gives 5.
		mode = RC4;
		if (version <= 1) {
			keyLength = 5;
		} else if (version == 2) {
			keyLength = length == 0 ? 5 : length / 8;
		} else if (version == 4) {
			keyLength = length == 0 ? 16 : length / 8;
			// Version 4 takes its cipher from the crypt filter, and AESV2 forces 16 bytes whatever
			// Length says.
			mode = cryptFilter();
			if (mode == AES)
				keyLength = 16;
		} else if (version == 5) {
			keyLength = 32;
			mode = AES;
		} else {
			throw new PdfException(new StringBuffer("Unsupported encryption version ").append(version).toString()); //$NON-NLS-1$
		}
		// Revisions 5 and 6 must pair with version 5, and no other revision may. A nonzero Length
		// under 40 bits gives fewer than 5 bytes and is rejected, as is a missing or short O or U.
		if (revision < 2 || revision > 6 || (revision >= 5) != (version == 5) || keyLength < 5 || keyLength > (version == 5 ? 32 : 16)
				|| o == null || u == null || o.length < 32 || u.length < 32)
			throw new PdfException(new StringBuffer("Unsupported encryption revision ").append(revision).toString()); //$NON-NLS-1$
		// Revision 2 always uses a 40-bit key, even when Length says more.
		if (revision == 2)
			keyLength = 5;

		// Must run last, because userKey and ownerKey read every field set above.
		authenticate(params == null ? null : params.getPassword());
	}

	/**
	 * New security for a document being written: keyLength 40 gives RC4 revision 2, 128 RC4
	 * revision 3 or, with aes, AES-128 revision 4, and 256 AES-256 revision 6. The creator has
	 * owner access. An empty owner password is replaced by the user password.
	 */
	public Decryptor(String userPassword, String ownerPassword, Permissions permissions, byte[] id, int keyLength, boolean aes) throws PdfException {
		if (userPassword == null)
			userPassword = ""; //$NON-NLS-1$
		if (ownerPassword == null || ownerPassword.length() == 0)
			ownerPassword = userPassword;
		this.id = id == null ? new byte[0] : id;
		// Null permissions give the unrestricted default, -4.
		p = (permissions == null ? new Permissions() : permissions).getValue();
		// The parameter is in bits and the field in bytes: 128 becomes 16.
		this.keyLength = keyLength / 8;
		mode = RC4;
		if (keyLength == 40) {
			version = 1;
			revision = 2;
		} else if (keyLength == 128) {
			version = aes ? 4 : 2;
			revision = aes ? 4 : 3;
			mode = aes ? AES : RC4;
		} else if (keyLength == 256) {
			version = 5;
			revision = 6;
			mode = AES;
		} else {
			throw new PdfException(new StringBuffer("Unsupported key length ").append(keyLength).toString()); //$NON-NLS-1$
		}

		encrypt = new PdfDictionary();
		encrypt.put("Filter", new PdfName("Standard")); //$NON-NLS-1$ //$NON-NLS-2$
		encrypt.put("V", new PdfNumber(version)); //$NON-NLS-1$
		encrypt.put("R", new PdfNumber(revision)); //$NON-NLS-1$
		// Written in bits from the parameter; the StdCF Length below takes the byte count.
		encrypt.put("Length", new PdfNumber(keyLength)); //$NON-NLS-1$
		if (version >= 4) {
			PdfDictionary stdCF = new PdfDictionary();
			stdCF.put("CFM", new PdfName(version == 5 ? "AESV3" : "AESV2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			stdCF.put("AuthEvent", new PdfName("DocOpen")); //$NON-NLS-1$ //$NON-NLS-2$
			stdCF.put("Length", new PdfNumber(this.keyLength)); //$NON-NLS-1$
			PdfDictionary cf = new PdfDictionary();
			cf.put("StdCF", stdCF); //$NON-NLS-1$
			encrypt.put("CF", cf); //$NON-NLS-1$
			encrypt.put("StmF", new PdfName("StdCF")); //$NON-NLS-1$ //$NON-NLS-2$
			encrypt.put("StrF", new PdfName("StdCF")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// U is the 32-byte hash plus 16 salt bytes, validation salt first and key salt second. So
		// offsets 0 and 8 here match the offsets 32 and 40 that userKey later reads from U.
		if (revision == 6) {
			fileKey = randomBytes(32);
			byte[] userSalts = randomBytes(16);
			byte[] ownerSalts = randomBytes(16);
			byte[] user = utf8(userPassword);
			byte[] ownerPw = utf8(ownerPassword);
			u = concat(hash(user, userSalts, 0, null), userSalts);
			ue = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", hash(user, userSalts, 8, null), new byte[16], fileKey); //$NON-NLS-1$
			// The owner hash takes the 48-byte U, so U must be built first.
			o = concat(hash(ownerPw, ownerSalts, 0, u), ownerSalts);
			oe = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", hash(ownerPw, ownerSalts, 8, u), new byte[16], fileKey); //$NON-NLS-1$
			// Bytes 0-3 hold P little-endian, bytes 4-7 hold 0xFF, bytes 8-11 hold a fixed marker,
			// and bytes 12-15 stay random. The whole block is encrypted as one ECB block under the
			// file key.
			byte[] perms = randomBytes(16);
			for (int i = 0; i < 8; i++)
				perms[i] = (byte)(i < 4 ? p >> (8 * i) : 0xFF);
			perms[8] = 'T';
			perms[9] = 'a';
			perms[10] = 'd';
			perms[11] = 'b';
			encrypt.put("OE", new PdfString(oe, 1)); //$NON-NLS-1$
			encrypt.put("UE", new PdfString(ue, 1)); //$NON-NLS-1$
			encrypt.put("Perms", new PdfString(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", fileKey, null, perms), 1)); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// O comes first because computeKey hashes o, and computeU needs the key that
			// computeKey returns.
			o = computeO(latin1(ownerPassword), latin1(userPassword));
			fileKey = computeKey(latin1(userPassword));
			u = computeU(fileKey);
		}
		encrypt.put("O", new PdfString(o, 1)); //$NON-NLS-1$
		encrypt.put("U", new PdfString(u, 1)); //$NON-NLS-1$
		encrypt.put("P", new PdfNumber(p)); //$NON-NLS-1$
		encrypt.setEncrypted(false);
		owner = true;
		password = ownerPassword;
	}

	/**
	 * The /Encrypt dictionary to store in the trailer; its strings are never encrypted.
	 */
	public PdfDictionary getEncryptDictionary() {
		encrypt.setEncrypted(false);
		return encrypt;
	}

	/**
	 * Decrypts a string or stream of object objNum/gen. AES data too short or badly padded is
	 * returned as far as it can be decrypted, possibly empty.
	 */
	public byte[] decrypt(byte[] data, int objNum, int gen) throws PdfException {
		// Empty input returns as is, even for AES, where encrypt would turn it into 32 bytes.
		if (data == null || data.length == 0 || mode == IDENTITY)
			return data;
		byte[] key = objectKey(objNum, gen);
		if (mode == RC4)
			return rc4(key, data);
		// The first 16 bytes are the IV, and the rest is cut to whole blocks. For example, 50
		// bytes give 34 & ~15 = 32 decrypted bytes, and any input under 32 bytes gives an empty
		// result.
		int length = (data.length - 16) & ~15;
		if (length <= 0)
			return new byte[0];
		byte[] iv = new byte[16];
		System.arraycopy(data, 0, iv, 0, 16);
		byte[] plain = aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", key, iv, copy(data, 16, length)); //$NON-NLS-1$
		// Only the last byte is taken as the padding length. Plain holds at least 16 bytes, so
		// removing up to 16 never goes negative, and a value outside 1 to 16 leaves plain whole.
		int pad = plain[plain.length - 1] & 0xFF;
		if (pad < 1 || pad > 16)
			return plain;
		return copy(plain, 0, plain.length - pad);
	}

	/**
	 * Encrypts a string or stream of object objNum/gen; AES data gets a random IV.
	 */
	public byte[] encrypt(byte[] data, int objNum, int gen) throws PdfException {
		if (data == null || mode == IDENTITY)
			return data;
		byte[] key = objectKey(objNum, gen);
		if (mode == RC4)
			return rc4(key, data);
		// The IV goes in front for decrypt to read back. PKCS5 padding adds 1 to 16 bytes, so 20
		// bytes of data come out as 16 + 32 = 48.
		byte[] iv = randomBytes(16);
		return concat(iv, aes(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", key, iv, data)); //$NON-NLS-1$
	}

	/**
	 * Checks a password as user or owner password; the owner password gives owner access from
	 * then on. Neither throws a PdfException "Invalid password".
	 */
	public void authenticate(String password) throws PdfException {
		// The user password is tried first, so a password that is both user and owner password
		// does not grant owner access by itself.
		byte[] key = userKey(password);
		boolean isOwner = false;
		if (key == null) {
			key = ownerKey(password);
			isOwner = key != null;
		}
		if (key == null)
			throw new PdfException("Invalid password"); //$NON-NLS-1$
		fileKey = key;
		owner |= isOwner;
		// Null is stored as the empty string it was tried as.
		this.password = password == null ? "" : password; //$NON-NLS-1$
	}

	/**
	 * True when the password is the user or the owner password; changes nothing.
	 */
	public boolean checkPassword(String password) {
		try {
			// Crypto failures count as a wrong password, and fileKey and owner stay as they were.
			return userKey(password) != null || ownerKey(password) != null;
		} catch (PdfException e) {
			return false;
		}
	}

	public boolean isOwnerAuthenticated() throws PdfException {
		return owner;
	}

	/**
	 * The key length in bits: 40, 128 or 256.
	 */
	public int getEncryptionLevel() throws PdfException {
		return keyLength * 8;
	}

	/**
	 * The password that opened the document and the /Filter name, "Standard".
	 */
	public EncryptionParams getEncryptionParams() {
		return new EncryptionParams(password, "Standard"); //$NON-NLS-1$
	}

	public boolean canAssemble() throws PdfException {
		return getPermissions().canAssemble();
	}

	/**
	 * The permissions of /P, with owner rights when the owner password was given.
	 */
	public Permissions getPermissions() throws PdfException {
		// Made afresh each time, so owner rights granted by a later authenticate show up.
		return new Permissions(p, owner);
	}

	// The file key for the password as user password, or null.
	private byte[] userKey(String password) throws PdfException {
		if (revision >= 5) {
			// U's bytes 32-39 are the validation salt, checked against U's first 32 bytes. Bytes
			// 40-47 give the key that decrypts UE with a zero IV.
			byte[] pw = utf8(password);
			if (u.length < 48 || ue == null || ue.length < 32 || !equals32(hash(pw, u, 32, null), u))
				return null;
			return aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", hash(pw, u, 40, null), new byte[16], copy(ue, 0, 32)); //$NON-NLS-1$
		}
		// Recomputes U from the candidate key. Revision 2 compares all 32 bytes; later revisions
		// compare only the first 16, since computeU fills the rest with zeros.
		byte[] key = computeKey(latin1(password));
		byte[] check = computeU(key);
		for (int i = revision == 2 ? 31 : 15; i >= 0; i--)
			if (i >= u.length || check[i] != u[i])
				return null;
		return key;
	}

	// The file key for the password as owner password, or null.
	private byte[] ownerKey(String password) throws PdfException {
		if (revision >= 5) {
			byte[] pw = utf8(password);
			if (o.length < 48 || u.length < 48 || oe == null || oe.length < 32)
				return null;
			// The owner hash takes exactly the first 48 bytes of U.
			byte[] u48 = copy(u, 0, 48);
			if (!equals32(hash(pw, o, 32, u48), o))
				return null;
			return aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", hash(pw, o, 40, u48), new byte[16], copy(oe, 0, 32)); //$NON-NLS-1$
		}
		if (o.length < 32)
			return null;
		// Algorithm 7: the owner key decrypts O to the padded user password.
		byte[] key = ownerRc4Key(latin1(password));
		// Undoes computeO: RC4 is its own inverse, so the passes run with XOR values 19 down to 0,
		// where 0 leaves the key unchanged.
		byte[] user = copy(o, 0, 32);
		if (revision == 2) {
			user = rc4(key, user);
		} else {
			for (int i = 19; i >= 0; i--)
				user = rc4(xor(key, i), user);
		}
		// This is the padded user password. Latin-1 maps the 32 bytes back unchanged, and pad adds
		// nothing to them.
		return userKey(new String(user, 0, 32, StandardCharsets.ISO_8859_1));
	}

	// Algorithm 2.
	private byte[] computeKey(byte[] password) {
		// MD5 over the padded password, O's first 32 bytes, P and the ID; for example, P = -4 adds
		// FC FF FF FF.
		MessageDigest md5 = digest("MD5"); //$NON-NLS-1$
		md5.update(pad(password));
		md5.update(o, 0, 32);
		md5.update(new byte[] {(byte)p, (byte)(p >> 8), (byte)(p >> 16), (byte)(p >> 24)});
		md5.update(id);
		if (revision >= 4 && !encryptMetadata)
			md5.update(new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
		byte[] h = md5.digest();
		if (revision >= 3) {
			// 50 more rounds over only the first keyLength bytes; digest resets md5, so one
			// instance serves throughout.
			for (int i = 0; i < 50; i++) {
				md5.update(h, 0, keyLength);
				h = md5.digest();
			}
		}
		return copy(h, 0, keyLength);
	}

	// Algorithms 4 and 5.
	private byte[] computeU(byte[] key) throws PdfException {
		if (revision == 2)
			return rc4(key, PAD);
		// MD5 of PAD and the ID, then 20 RC4 passes with the key XORed with 0 to 19, then 16 zero
		// bytes to reach 32.
		MessageDigest md5 = digest("MD5"); //$NON-NLS-1$
		md5.update(PAD);
		md5.update(id);
		byte[] h = md5.digest();
		for (int i = 0; i < 20; i++)
			h = rc4(xor(key, i), h);
		return concat(h, new byte[16]);
	}

	// Algorithm 3.
	private byte[] computeO(byte[] ownerPassword, byte[] userPassword) throws PdfException {
		// O is the padded user password under the owner key, which ownerKey reverses.
		byte[] key = ownerRc4Key(ownerPassword);
		byte[] c = rc4(key, pad(userPassword));
		if (revision >= 3) {
			for (int i = 1; i < 20; i++)
				c = rc4(xor(key, i), c);
		}
		return c;
	}

	/**
	 * Unlike computeKey, the extra rounds hash the whole 16-byte digest, and only the final result
	 * is cut to keyLength.
	 */
	private byte[] ownerRc4Key(byte[] ownerPassword) {
		MessageDigest md5 = digest("MD5"); //$NON-NLS-1$
		byte[] h = md5.digest(pad(ownerPassword));
		if (revision >= 3) {
			for (int i = 0; i < 50; i++)
				h = md5.digest(h);
		}
		return copy(h, 0, keyLength);
	}

	// Algorithm 1; the file key itself for AES-256.
	private byte[] objectKey(int objNum, int gen) {
		if (revision >= 5)
			return fileKey;
		MessageDigest md5 = digest("MD5"); //$NON-NLS-1$
		md5.update(fileKey);
		// The low three bytes of the object number and the low two of the generation,
		// little-endian.
		md5.update(new byte[] {(byte)objNum, (byte)(objNum >> 8), (byte)(objNum >> 16), (byte)gen, (byte)(gen >> 8)});
		if (mode == AES)
			md5.update(SALT);
		// A 5-byte file key gives 10 bytes, and a 16-byte one gives 16.
		return copy(md5.digest(), 0, Math.min(keyLength + 5, 16));
	}

	// Algorithm 2.B (2.A for revision 5): the hash of password, the 8 bytes salt[offset..] and
	// the 48 bytes of U for owner passwords.
	private byte[] hash(byte[] password, byte[] salt, int offset, byte[] userKey) throws PdfException {
		MessageDigest sha = digest("SHA-256"); //$NON-NLS-1$
		sha.update(password);
		sha.update(salt, offset, 8);
		if (userKey != null)
			sha.update(userKey);
		byte[] k = sha.digest();
		if (revision == 5)
			return k;
		int ukLength = userKey == null ? 0 : 48;
		byte[] e = null;
		// Runs at least 64 rounds, then more while E's last byte exceeds round - 32. e is null at
		// the first test, but round < 64 short-circuits it.
		for (int round = 0; round < 64 || (e[e.length - 1] & 0xFF) > round - 32; round++) {
			// Recomputed each round, since K is 32, 48 or 64 bytes after the previous digest.
			int n = password.length + k.length + ukLength;
			// 64 copies make the length a multiple of 16, as unpadded AES needs.
			byte[] k1 = new byte[64 * n];
			for (int i = 0; i < 64; i++) {
				System.arraycopy(password, 0, k1, i * n, password.length);
				System.arraycopy(k, 0, k1, i * n + password.length, k.length);
				if (userKey != null)
					System.arraycopy(userKey, 0, k1, i * n + password.length + k.length, 48);
			}
			e = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", copy(k, 0, 16), copy(k, 16, 16), k1); //$NON-NLS-1$
			int sum = 0;
			for (int i = 0; i < 16; i++)
				sum += e[i] & 0xFF;
			// E's first 16 bytes summed mod 3 pick the digest: for example, a sum of 300 gives 0,
			// so SHA-256.
			k = digest(sum % 3 == 0 ? "SHA-256" : sum % 3 == 1 ? "SHA-384" : "SHA-512").digest(e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return copy(k, 0, 32);
	}

	// The cipher named by StmF (or StrF) in a version 4 dictionary.
	private int cryptFilter() throws PdfException {
		// StrF is read only when StmF is absent, so strings follow the stream filter's cipher.
		PdfObject name = encrypt.get("StmF"); //$NON-NLS-1$
		if (name == null)
			name = encrypt.get("StrF"); //$NON-NLS-1$
		PdfObject cf = encrypt.get("CF"); //$NON-NLS-1$
		if (!(name instanceof PdfName) || !(cf instanceof PdfDictionary))
			return IDENTITY;
		PdfObject filter = ((PdfDictionary)cf).get(((PdfName)name).getName());
		PdfObject cfm = filter instanceof PdfDictionary ? ((PdfDictionary)filter).get("CFM") : null; //$NON-NLS-1$
		if (cfm != null && cfm.isName("AESV2")) //$NON-NLS-1$
			return AES;
		if (cfm != null && cfm.isName("V2")) //$NON-NLS-1$
			return RC4;
		return IDENTITY;
	}

	private static byte[] rc4(byte[] key, byte[] data) throws PdfException {
		try {
			// A new cipher per call restarts the key stream for each string or stream, and encrypt
			// mode serves both directions.
			Cipher c = Cipher.getInstance("ARCFOUR"); //$NON-NLS-1$
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR")); //$NON-NLS-1$
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new PdfException(e.toString());
		}
	}

	private static byte[] aes(int opmode, String transformation, byte[] key, byte[] iv, byte[] data) throws PdfException {
		try {
			Cipher c = Cipher.getInstance(transformation);
			// A null IV means ECB, as used for Perms.
			if (iv == null)
				c.init(opmode, new SecretKeySpec(key, "AES")); //$NON-NLS-1$
			else
				c.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new PdfException(e.toString());
		}
	}

	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	private static int intValue(PdfObject o) {
		return o == null ? 0 : o.intValue();
	}

	private static byte[] bytes(PdfObject o) {
		return o instanceof PdfString ? ((PdfString)o).getBytes() : null;
	}

	// The password's first 32 bytes, filled up from PAD.
	private static byte[] pad(byte[] password) {
		byte[] b = new byte[32];
		int n = Math.min(password.length, 32);
		System.arraycopy(password, 0, b, 0, n);
		System.arraycopy(PAD, 0, b, n, 32 - n);
		return b;
	}

	// Passwords of revisions 2 to 4 are PDFDocEncoding, taken as Latin-1.
	private static byte[] latin1(String password) {
		// Characters outside Latin-1 become '?', and null counts as the empty password.
		return password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
	}

	// Passwords of revisions 5 and 6 are UTF-8, at most 127 bytes.
	private static byte[] utf8(String password) {
		if (password == null)
			return new byte[0];
		byte[] b = password.getBytes(StandardCharsets.UTF_8);
		return b.length > 127 ? copy(b, 0, 127) : b;
	}

	private static byte[] xor(byte[] key, int value) {
		byte[] b = new byte[key.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)(key[i] ^ value);
		return b;
	}

	// True when the first 32 bytes of a and b are the same.
	private static boolean equals32(byte[] a, byte[] b) {
		// Both arrays must hold at least 32 bytes.
		for (int i = 0; i < 32; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	private static byte[] copy(byte[] b, int offset, int length) {
		byte[] c = new byte[length];
		System.arraycopy(b, offset, c, 0, length);
		return c;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}
}
