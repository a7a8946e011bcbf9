/*
 * Encrypts a one-page plain document through PdfSecure with each algorithm and key length. It then
 * reopens the result with the user, owner and wrong passwords and checks hasLicense, isRestricted
 * and the permission flags. A save after setPassword with the owner password must yield a file
 * that opens without any password. The second test checks that changing security on an encrypted
 * file needs the owner password, and that the new key length and permission value survive a save.
 */
package com.solvalio.secure;

import static org.junit.Assert.*;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.Permissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PdfSecureTest {
	private static byte[] save(PdfSecure doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	@Test
	public void encryptsWithEachAlgorithmAndRemovesSecurity() throws Exception {
		PdfDocument plain = new PdfDocument();
		plain.addPage(612, 792);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plain.saveDocument(out);
		// Each row holds an algorithm name and a key length in bits, unpacked for setEncryption.
		Object[][] kinds = { { "RC4", 40 }, { "RC4", 128 }, { "AES", 128 }, { "AES", 256 } };
		// printing allowed, assembling not
		Permissions printOnly = new Permissions(0xFFFFF0C4);
		for (int k = 0; k < kinds.length; k++) {
			// Every pass starts from the same plain bytes, so one encryption never wraps another.
			PdfSecure doc = new PdfSecure(new ByteArrayInputStream(out.toByteArray()), null);
			assertFalse(doc.hasLicense());
			doc.setEncryption("owner", "user", printOnly, (String)kinds[k][0], ((Integer)kinds[k][1]).intValue());
			byte[] secured = save(doc);

			PdfSecure asUser = new PdfSecure(new ByteArrayInputStream(secured), new EncryptionParams("user"));
			// hasLicense is false for plain input and true once the encrypted file is opened with
			// the user password.
			assertTrue(asUser.hasLicense());
			assertFalse(asUser.isRestricted());
			assertTrue(asUser.getSecurity().canPrint());
			assertFalse(asUser.isOptimized());
			PdfSecure asOwner = new PdfSecure(new ByteArrayInputStream(secured), new EncryptionParams("owner"));
			assertTrue(asOwner.isRestricted());
			assertTrue(asOwner.getSecurity().hasOwnerRights());
			try {
				// A password that matches neither the owner nor the user password must make the
				// constructor throw PdfException.
				new PdfSecure(new ByteArrayInputStream(secured), new EncryptionParams("wrong"));
				fail("wrong password accepted");
			} catch (PdfException expected) {
			}

			asOwner.setPassword("owner");
			// The saved file opens with null parameters, so security has been removed.
			PdfSecure clear = new PdfSecure(new ByteArrayInputStream(save(asOwner)), null);
			assertFalse(clear.hasLicense());
			assertNotNull(clear.getRootObject());
		}
		assertTrue(PdfSecure.getVersion().endsWith("Demo Version"));
	}

	@Test
	public void encryptedDocumentGetsNewSecurityWithOwnerPasswordOnly() throws Exception {
		PdfDocument plain = new PdfDocument();
		plain.addPage(612, 792);
		// The user password comes first here as well.
		plain.setSecurity("user", "owner", new Permissions(), "RC4", 128);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plain.saveDocument(out);
		try {
			// Opened with only the user password, setEncryption must refuse with PdfException.
			new PdfSecure(new ByteArrayInputStream(out.toByteArray()), new EncryptionParams("user"))
					.setEncryption("no", "nu", new Permissions(-3900), "AES", 256);
			fail("user password changed security");
		} catch (PdfException expected) {
		}
		PdfSecure doc = new PdfSecure(new ByteArrayInputStream(out.toByteArray()), new EncryptionParams("owner"));
		doc.setEncryption("no", "nu", new Permissions(-3900), "AES", 256);
		byte[] secured = save(doc);
		// The plain PdfDocument reader opens the result with the new user password "nu" and
		// reports the level and permission value that were passed in.
		PdfDocument asUser = new PdfDocument(new ByteArrayInputStream(secured), new EncryptionParams("nu"));
		assertEquals(256, asUser.getEncryptionLevel());
		assertEquals(-3900, asUser.getPermissions().getValue());
		// The new owner password "no" gives the restricted state, as in the first test.
		assertTrue(new PdfSecure(new ByteArrayInputStream(secured), new EncryptionParams("no")).isRestricted());
	}
}
