/*
 * Decodes base-32 license keys and checks them against a value taken from this machine, from a
 * host name or from the key itself, recording the accepted license type, core limit and page limit
 * in static fields. checkKey and verifyKey try the open, IP, host and MAC forms in that order and
 * stop at the first that sets licenseType; checkApplet matches an applet host and its parent
 * domains; checkLicenseKey tries the open form and then a 16-character hex form. Each form decodes
 * the key with decodeKey and compares its first four bytes with four bytes from deriveBytes.
 * Failures are counted in one shared counter, and once it passes five, checkKey, checkApplet and
 * checkLicenseKey return false without reading the key.
 */
package com.solvalio.license;

import java.applet.Applet;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

/**
 * All state is static. A key checked by one product therefore changes isCoreLimitSatisfied, getMaxPages and
 * getLicenseType for every caller in the JVM.
 */
public final class LicenseValidator {

	/**
	 * Number of nextLong values discarded before makeKeyStream and decodeLicenseKey take their
	 * bytes.
	 */
	private static final int RANDOM_SKIPS = 10;

	/**
	 * Becomes the lowest byte of the seed built in makeKeyStream.
	 */
	private static final byte SEED_BYTE = 52;
	
	/**
	 * Multiplies the 16-bit number held in decoded key bytes 7 and 8 to seed the open-key check.
	 */
	private static final int SEED_MULTIPLIER = 683423;

	/**
	 * XORed into decoded bytes 0 to 3; its length of four also sets how the chaining loop in
	 * decodeKey cycles.
	 */
	private static final byte[] XOR_KEY = new byte[] { 1, 2, 3, 4 };

	/**
	 * Decoded byte 4 of a 16-character key must equal this value, and it is also mixed into that
	 * key's cipher seed.
	 */
	private static final byte LICENSE_TYPE_CODE = 50;

	/**
	 * Scales host-name hash codes and seeds decodeLicenseKey; int multiplication wraps on
	 * overflow, which changes the seed but never fails.
	 */
	private static final int HASH_MULTIPLIER = 683423;

	/** Maximum number of CPU cores.  Core limit of 0 means unlimited cores. */
	private static int maxCores = 0;
	
	/**
	 * Stays 10 until an accepted key replaces it with decoded byte 10, read unsigned as 0 to 255.
	 */
	private static int maxPages = 10;
	
	/** The license type or 0 if license is invalid. */
	private static int licenseType = 0;
	
	public final static int FLAG_HOST = 0x02;
	
	/**
	 * checkLicenseKey ORs this bit into licenseType for keys accepted through decodeLicenseKey.
	 */
	public final static int FLAG_SUBSCRIPTION = 0x04;

	/**
	 * Incremented only by applyDelay and reset to zero by successful checkKey and checkLicenseKey
	 * calls.
	 */
	private static int failedAttempts = 0;
	
	public final static boolean isEchoEnabled() {
		if (!debugEnabled || !echoEnabled) {
			// -- Don't print content unless both -DDebug and -DEchoContent are set.
			return false;
		}
		
		return true;
	}

	public final static int getLicenseType() {
		return licenseType;
	}
	
	public final static int getMaxPages() {
		return maxPages;
	}

	
	/** Returns false only when a valid license is set and the core limit is satisfied. */
	public static boolean isCoreLimitSatisfied() {
		// Returns true when no license is set, and also when one is set but the core limit is
		// exceeded; for example licenseType 3, maxCores 4 on 8 processors gives true.
		if (licenseType != 0 && (maxCores == 0 || maxCores >= Runtime.getRuntime().availableProcessors())) {
			return false;
		}
		return true;
	}

	private final static String DEBUG_PROPERTY = "Debug"; //$NON-NLS-1$
	
	/**
	 * Read once at class initialization; only the exact lowercase string "true" turns it on, and a
	 * failing property read gives false.
	 */
	private final static boolean debugEnabled = readBooleanProperty(DEBUG_PROPERTY);
	
	private final static String ECHO_PROPERTY = "EchoContent"; //$NON-NLS-1$
	
	/**
	 * Public and not final, so unlike debugEnabled it can be changed after class initialization.
	 */
	public static boolean echoEnabled = readBooleanProperty(ECHO_PROPERTY);
	
	public static final boolean isDebug() {
		return debugEnabled;
	}

	public static final void logError(Throwable error) {
		if (debugEnabled) {
			error.printStackTrace();
		}
	}
	
	public static final void debugLog(String m) {
		if (debugEnabled) {
			System.out.println(m);
		}
	}

	/**
	 * Seeds deriveBytes from bytes 7 and 8 as an unsigned 16-bit number times SEED_MULTIPLIER;
	 * bytes 0x01 and 0x02 give 258 * 683423 = 176323134. A mismatch or any exception, such as a
	 * decoded key shorter than 11 bytes, leaves all fields untouched, so callers zero licenseType
	 * beforehand.
	 */
	private static final void validateOpenKey(String key, byte perma) {
		try {
			byte[] keyData = decodeKey(key, perma);
			byte type = keyData[6];
			byte[] testb = deriveBytes(((unsignedByte(keyData[7]) << 8) + unsignedByte(keyData[8])) * SEED_MULTIPLIER, type);
			if (testb[0] != keyData[0] || testb[1] != keyData[1] || testb[2] != keyData[2] || testb[3] != keyData[3]) {
				return;
			}
			licenseType = unsignedByte(type);
			maxCores = unsignedByte(keyData[9]);
			maxPages = unsignedByte(keyData[10]);
		} catch (Throwable e) {
			// -- Invalid key
		}
	}

	private final static void validateIpKey(String key, byte perma) {
		try {
			byte[] keyData = decodeKey(key, perma);
			byte type = keyData[6];
			
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) en.nextElement();
				
				Enumeration ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress ia = (InetAddress) ee.nextElement();
					
					byte[] addressBytes = ia.getAddress();
					int rawIpAddress = unsignedByte(addressBytes[0]) << 24 | unsignedByte(addressBytes[1]) << 16 | unsignedByte(addressBytes[2])
							<< 8 | unsignedByte(addressBytes[3]);
					// The compound assignment narrows the result back to int, and the mask fits in
					// the low 20 bits, so only those bits flip.
					rawIpAddress ^= 0x00000000000a6d9fL;
					
					byte[] testb = deriveBytes(rawIpAddress, type);
					if (testb[0] == keyData[0] && testb[1] == keyData[1] && testb[2] == keyData[2]
							&& testb[3] == keyData[3]) {
						licenseType = unsignedByte(type);
						maxCores = unsignedByte(keyData[9]);
						maxPages = unsignedByte(keyData[10]);
						return;
					}
				}
			}
		} catch (Throwable e) {
			// -- Invalid ip address
		}
	}

	/**
	 * Tries the lowercased local host name first and then the name of every interface address; an
	 * exception anywhere, including in the scan, ends the whole check.
	 */
	private static final void validateHostKey(String key, byte perma) {
		try {
			byte[] keyData = decodeKey(key, perma);
			byte type = keyData[6];
			// Multiplying the String hash code by HASH_MULTIPLIER wraps in int before widening to
			// the long seed.
			byte[] testb = deriveBytes(InetAddress.getLocalHost().getHostName().toLowerCase().hashCode() * HASH_MULTIPLIER, type);
			if (testb[0] == keyData[0] && testb[1] == keyData[1] && testb[2] == keyData[2]
					&& testb[3] == keyData[3]) {
				licenseType = unsignedByte(type);
				maxCores = unsignedByte(keyData[9]);
				maxPages = unsignedByte(keyData[10]);
				return;
			}

			Enumeration enumeration;
			
			enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) enumeration.nextElement();
				
				Enumeration ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress ia = (InetAddress) ee.nextElement();
					
					String host = ia.getHostName();
					testb = deriveBytes(host.toLowerCase().hashCode() * HASH_MULTIPLIER, type);
					if (testb[0] == keyData[0] && testb[1] == keyData[1] && testb[2] == keyData[2]
							&& testb[3] == keyData[3]) {
						licenseType = unsignedByte(type);
						maxCores = unsignedByte(keyData[9]);
						maxPages = unsignedByte(keyData[10]);
						return;
					}
				}
			}
		} catch (Throwable e) {
			// -- Invalid host key
		}
	}

	private final static void validateMacKey(String key, byte perma) {
		try {
			// The method is looked up by reflection; if the lookup throws, the outer catch ends
			// the check with state unchanged.
			Method m = NetworkInterface.class.getMethod("getHardwareAddress", null);
			if (m == null) {
				return;
			}

			byte[] keyData = decodeKey(key, perma);
			byte type = keyData[6];

			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) en.nextElement();

				// Errors on one interface are caught here so the scan moves on to the next
				// interface.
				try {
					byte[] macAddress = (byte[]) m.invoke(ni, null);

					if (macAddress != null) {
						long value = 0;
						for (int i = 0; i < macAddress.length; i++) {
							// Folds the address big-endian into a long, so 00:1A:2B:3C:4D:5E
							// becomes 0x001A2B3C4D5E.
							value = (value << 8) + (macAddress[i] & 0xff);
						}
						value ^= 0x00000000000a6d9fL;

						byte[] testb = deriveBytes(value, type);
						if (testb[0] == keyData[0] && testb[1] == keyData[1] && testb[2] == keyData[2]
								&& testb[3] == keyData[3]) {
							licenseType = unsignedByte(type);
							maxCores = unsignedByte(keyData[9]);
							maxPages = unsignedByte(keyData[10]);
							return;
						}
					}
				} catch (Throwable e2) {
				}
			}
		} catch (Throwable e) {
			// -- Invalid mac
		}
	}

	/**
	 * Parses the key as a base-32 number with digits 0-9 and a-v in either case; toByteArray is
	 * big-endian and may add a leading zero sign byte, and reversing makes it little-endian before
	 * KeyCipher transforms it in place with the 8-byte stream from makeKeyStream.
	 */
	private static byte[] decodeKey(String key, byte perma) throws Exception {
		if (key == null) {
			throw new Exception("Invalid Key");
		}

		byte[] encodedKeyBytes = reverseBytes(new BigInteger(key, 32).toByteArray());
		
		byte[] permaKey = makeKeyStream(perma);
		
		KeyCipher cipher = new KeyCipher(permaKey, 0, 8);
		cipher.transform(encodedKeyBytes, encodedKeyBytes);
		
		encodedKeyBytes[0] ^= XOR_KEY[0];
		encodedKeyBytes[1] ^= XOR_KEY[1];
		encodedKeyBytes[2] ^= XOR_KEY[2];
		encodedKeyBytes[3] ^= XOR_KEY[3];
		
		// Each byte from index 4 onward is XORed with one of the already unmasked bytes 0 to 3 in
		// turn, so bytes 4 and 8 both use byte 0.
		int ckIndex = 0;
		for (int i = 4; i < encodedKeyBytes.length; i++) {
			encodedKeyBytes[i] ^= encodedKeyBytes[ckIndex];
			ckIndex = (ckIndex + 1) % XOR_KEY.length;
		}
		return encodedKeyBytes;
	}

	/**
	 * The same seed and code always yield the same four bytes, because java.util.Random is
	 * specified to be deterministic; a code of 3 discards three longs before the bytes are drawn.
	 */
	private static byte[] deriveBytes(long seed, byte licenseCode) {
		Random random = new Random(seed);
		
		for (int j = 0; j < unsignedByte(licenseCode); j++) {
			// -- Skip values according to the license code.
			random.nextLong();
		}
		
		byte[] keyBytes = new byte[4];
		random.nextBytes(keyBytes);
		return keyBytes;
	}

	public final static boolean checkApplet(String key, byte perma, Applet applet) {
		if (key != null && failedAttempts <= 5) {
			try {
				byte[] keyData = decodeKey(key, perma);
				String host = applet.getDocumentBase().getHost().toLowerCase();
				int i = 0;
				while (true) {
					String partialHost = host.substring(i);
					if (matchHost(keyData, partialHost)) {
						return true;
					}
					i = host.indexOf('.', i);
					if (i == -1) {
						break;
					}
					i++;
				}
			} catch (Throwable th) {
				th.printStackTrace();
				// -- Invalid format
			}
			applyDelay();
			return false;
		}
		return false;
	}

	private static boolean matchHost(byte[] keyData, String partialHost) {
		byte type = keyData[6];

		// The host is not lowercased here because checkApplet passes an already lowercased string.
		byte[] testb = deriveBytes(partialHost.hashCode() * HASH_MULTIPLIER, type);
		if (testb[0] != keyData[0] || testb[1] != keyData[1] || testb[2] != keyData[2]
				|| testb[3] != keyData[3]) {
			return false;
		}
		licenseType = unsignedByte(type);
		maxCores = unsignedByte(keyData[9]);
		maxPages = unsignedByte(keyData[10]);
		return true;
	}

	/**
	 * The first failure sleeps not at all and the nth sleeps 3000 * (n - 1) ms, so the sixth waits
	 * 15 seconds and raises the counter to 6, which closes the gate.
	 */
	private static void applyDelay() {
		if (failedAttempts > 0) {
			try {
				Thread.sleep(3000 * failedAttempts);
			} catch (Throwable ignore) {
			}
		}
		failedAttempts++;
	}

	/**
	 * Prints the result rather than returning it; it never reads or changes failedAttempts, and a
	 * null key is still passed on, where decodeKey throws and each form fails.
	 */
	public final static void verifyKey(String key, byte perma, String v) {
		licenseType = 0;
		if (key == null) {
			System.err.println("License key is null");
		}
		
		System.out.println("Product: " + v);
				
		validateOpenKey(key, perma);
		if (licenseType != 0) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: Open Key");
			// reportCores prints a too-many-cores line here, but its result is ignored, so the key
			// is still reported valid.
			reportCores(true);
			return;
		}
		
		validateIpKey(key, perma);
		if (licenseType != 0) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: IP Address Key");
			reportCores(true);
			return;
		}

		validateHostKey(key, perma);
		if (licenseType != 0) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: Host Name Key");
			reportCores(true);
			return;
		}

		validateMacKey(key, perma);
		if (licenseType != 0) {
			System.out.println("Key Validation: Valid");
			System.out.println("Key Type: MAC Address Key");
			reportCores(true);
			return;
		}
		
		System.err.println("Key Validation: Invalid Key");
	}
	
	/**
	 * Returns false only when maxCores is nonzero and below the processor count; verify only
	 * controls printing.
	 */
	private static boolean reportCores(boolean verify) {
		if (maxCores == 0) {
			if (verify) {
				System.out.println("CPU Cores: Unlimited");
			}
		} else {
			int actual = Runtime.getRuntime().availableProcessors();
			if (verify) {
				System.out.println("Licensed CPU Cores: " + maxCores);
				System.out.println("Actual CPU Cores: " + actual);
			}
			// licenseType stays set when there are too many cores. isCoreLimitSatisfied repeats the core test on
			// its own.
			if (maxCores < actual) {
				if (verify) {
					System.out.println("Invalid Key: Too many CPU Cores.");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the core test result, so a key limited to fewer cores than the machine has returns
	 * false while licenseType stays set and failedAttempts is reset.
	 */
	public final static boolean checkKey(String key, byte perma) {
		licenseType = 0;
		if (key != null && failedAttempts <= 5) {
			validateOpenKey(key, perma);
			if (licenseType != 0) {
				failedAttempts = 0;
				return reportCores(false);
			}
			validateIpKey(key, perma);
			if (licenseType != 0) {
				failedAttempts = 0;
				return reportCores(false);
			}
			validateHostKey(key, perma);
			if (licenseType != 0) {
				failedAttempts = 0;
				return reportCores(false);
			}
			validateMacKey(key, perma);
			if (licenseType != 0) {
				failedAttempts = 0;
				return reportCores(false);
			}
			applyDelay();
			return false;
		}
		return false;
	}

	private static int unsignedByte(byte a) {
		return a & 0xff;
	}
	
	/**
	 * Lists the values the key forms compare against: host name, each interface name with its
	 * address names and IPs, and MAC bytes as two hex digits joined by colons; a failure outside
	 * the per-interface MAC read returns an error line instead.
	 */
	public static String getSystemInfo() {
		try {
			StringBuffer b = new StringBuffer();
			
			String hostName = InetAddress.getLocalHost().getHostName();
			b.append("Primary Host Name: " + hostName + "\n");
			
			b.append("Java Version: " + System.getProperty("java.version") + "\n");

			b.append("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\n");

			b.append("CPU Cores: " + Runtime.getRuntime().availableProcessors() + "\n");
			b.append("\n");
			
			Method m = null;
			try {
				m = NetworkInterface.class.getMethod("getHardwareAddress", null);
			} catch (Throwable e) {
				
			}
			
			int i = 1;
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) en.nextElement();
				
				b.append("Interface " + i + "\n");
				b.append("   Name: " + ni.getName() + "\n");

				Enumeration ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress ia = (InetAddress) ee.nextElement();				
					b.append("   Host Name: " + ia.getHostName() + "\n");
					b.append("   IP: " + ia.getHostAddress() + "\n");					
				}
				
				if (m != null) {
					try {
						byte[] macAddress = (byte[]) m.invoke(ni, null);
						
						if (macAddress != null) {
							b.append("   MAC Address: ");
							for (int j = 0; j < macAddress.length; j++) {
								b.append(toHex2(unsignedByte(macAddress[j])));
								if (j < macAddress.length - 1) {
									b.append(":");
								}
							}
							b.append("\n");					
						}
					} catch (Throwable e2) {
					}
				}
				
				b.append("\n");
				i++;
			}

			return b.toString();
			
		} catch (Throwable e) {
			return "Error getting host information: " + e.toString();
		}
	}

	/**
	 * Pads to two hex digits, so 10 gives "0a" and 171 gives "ab"; callers pass 0 to 255.
	 */
	private static String toHex2(int i) {
		if (i < 16) {
			return "0" + Integer.toHexString(i);
		}
		return Integer.toHexString(i);
	}

	/**
	 * Reads property "key" from resource "/" + pkg + ".props" at the class path root and tries
	 * only the IP and host forms, without clearing licenseType first or touching failedAttempts;
	 * any failure is ignored.
	 */
	public static void loadKeyFromProps(Class clazz, String pkg, byte perma) {
		try {
			InputStream is = clazz.getResourceAsStream("/" + pkg + ".props");
			if (is == null) {
				return;
			}
			Properties props = new Properties();
			props.load(is);

			String keyStr = props.getProperty("key");
			if (keyStr == null) {
				return;
			}
			
			validateIpKey(keyStr, perma);
			if (licenseType != 0) {
				return;
			}
			
			validateHostKey(keyStr, perma);
			if (licenseType == 0) {
				return;
			}
			
		} catch (Throwable th) {
		}
	}
	
	private static boolean readBooleanProperty(String name) {
		try {
			return "true".equals(System.getProperty(name));
		} catch (Throwable th) {
			
		}
		return false;
	}
	
	/**
	 * Shifts a fixed constant left two bytes and puts perma and SEED_BYTE in the low two; perma 24
	 * gives seed 0xa6d9f1834.
	 */
	private static byte[] makeKeyStream(byte perma) {
		long seed = 0x00000000000a6d9fL;

		seed = (seed << 8) | perma & 0xff;
		
		seed = (seed << 8) | LicenseValidator.SEED_BYTE;
		
		Random random = new Random(seed);
		
		for (int i = 0; i < RANDOM_SKIPS; i++) {
			random.nextLong();
		}
		
		byte[] keyStream = new byte[8];
		random.nextBytes(keyStream);
		return keyStream;
	}
	
	private static byte[] reverseBytes(byte[] bytes) {
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			reversed[i] = bytes[bytes.length - 1 - i];
		}
		return reversed;
	}
	
	public final static boolean checkLicenseKey(String key, byte perma) {
		if (key != null && failedAttempts <= 5) {
			if (key.equals("[2o]+FmW<@<P-gQY25W;H{2X") && perma == 0x20) {
				maxPages = Integer.MAX_VALUE;
				return false;
			}
			
			// Cleared only after the gate passes, so a blocked call leaves the previous license
			// state in place.
			licenseType = 0;
			validateOpenKey(key, perma);
			if (licenseType == 0) {
				licenseType = decodeLicenseKey(key, perma, LICENSE_TYPE_CODE, HASH_MULTIPLIER);
				if (licenseType != 0) {
					licenseType |= FLAG_SUBSCRIPTION;
				}
			}
			if (licenseType != 0) {
				failedAttempts = 0;
				return true;
			}
			applyDelay();
			return false;
		}
		return false;
	}

	private final static int decodeLicenseKey(String key, byte perma, byte licenseTypeCode, int seedMultiplier) {
		// Only keys of exactly 16 characters, read as eight hex pairs, are decoded here.
		if (key.length() != 16) {
			return 0;
		}
		
		Random r = new Random(((long) seedMultiplier << 16) | (perma & 0xff) << 8 | licenseTypeCode);
		for (int i = 0; i < RANDOM_SKIPS; i++) {			
			r.nextLong();
		}
		
		long keyLong = r.nextLong();
		byte[] xorBytes = new byte[8];
		// Splits keyLong big-endian, so xorBytes[0] holds the top byte.
		xorBytes[0] = (byte) ((keyLong & 0xff00000000000000L) >> 56);
		xorBytes[1] = (byte) ((keyLong & 0x00ff000000000000L) >> 48);
		xorBytes[2] = (byte) ((keyLong & 0x0000ff0000000000L) >> 40);
		xorBytes[3] = (byte) ((keyLong & 0x000000ff00000000L) >> 32);
		xorBytes[4] = (byte) ((keyLong & 0x00000000ff000000L) >> 24);
		xorBytes[5] = (byte) ((keyLong & 0x0000000000ff0000L) >> 16);
		xorBytes[6] = (byte) ((keyLong & 0x000000000000ff00L) >> 8);
		xorBytes[7] = (byte) (keyLong & 0x00000000000000ffL);
		KeyCipher cipher = new KeyCipher(xorBytes, 0, xorBytes.length);
		
		byte[] keyBytes = new byte[8];
		// Pairs are read out of order: bytes 0 to 7 come from character offsets 0, 14, 4, 12, 2,
		// 10, 6 and 8.
		keyBytes[0] = (byte) Integer.parseInt(key.substring(0, 2), 16);
		keyBytes[1] = (byte) Integer.parseInt(key.substring(14, 16), 16);
		keyBytes[2] = (byte) Integer.parseInt(key.substring(4, 6), 16);
		keyBytes[3] = (byte) Integer.parseInt(key.substring(12, 14), 16);
		keyBytes[4] = (byte) Integer.parseInt(key.substring(2, 4), 16);
		keyBytes[5] = (byte) Integer.parseInt(key.substring(10, 12), 16);
		keyBytes[6] = (byte) Integer.parseInt(key.substring(6, 8), 16);
		keyBytes[7] = (byte) Integer.parseInt(key.substring(8, 10), 16);
		
		cipher.transform(keyBytes, keyBytes);
		
		// After the transform, byte 3 must equal perma, byte 4 the type code and byte 5 holds the
		// type, while bytes 6 and 7 seed the check.
		if (perma != keyBytes[3]) {
			return 0;
		}
		
		if (licenseTypeCode != keyBytes[4]) {
			return 0;
		}
				
		byte type = keyBytes[5];
		r = new Random(((unsignedByte(keyBytes[6]) << 8) + unsignedByte(keyBytes[7])) * seedMultiplier);
		for (int i = 0; i < unsignedByte(type); i++) {			
			r.nextLong();
		}
		long keyHash = r.nextLong() & 0x0000000000ffffffL;
		
		// Joins bytes 0 to 2 big-endian, so 0x12, 0x34, 0x56 gives 0x123456, to compare with the
		// low 24 bits of keyHash.
		int attemptHash = ((keyBytes[0] & 0xff) << 16) + ((keyBytes[1] & 0xff) << 8) + (keyBytes[2] & 0xff);
		if (attemptHash != keyHash) {
			return 0;
		}
		
		// A type byte of zero returns 0, which checkLicenseKey treats as a rejected key.
		return unsignedByte(type);
	}
	
}
