/*
 * Builds an encrypt dictionary from a user password, an owner password and a permission word. It
 * then reopens the dictionary with one password or the other to check which rights each gets and
 * how password checks answer.
 */
package com.solvalio.pdf.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.objects.PdfDictionary;

import org.junit.Test;

/**
 * Permission bits and password checks, which a document round trip does not show.
 */
public class DecryptorTest {
	private static final byte[] ID = "0123456789abcdef".getBytes(); //$NON-NLS-1$

	// P with bit 3 (print) and bit 11 (assemble) cleared.
	private PdfDictionary encryptDictionary() throws Exception {
		// -4 sets every bit but the two lowest; clearing 1 << 2 and 1 << 10 removes printing and
		// assembly.
		Permissions p = new Permissions(-4 & ~(1 << 2) & ~(1 << 10));
		return new Decryptor("user", "owner", p, ID, 128, false).getEncryptDictionary(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void testPermissionsFromP() throws Exception {
		Decryptor user = new Decryptor(encryptDictionary(), new EncryptionParams("user"), ID); //$NON-NLS-1$
		Permissions p = user.getPermissions();
		assertFalse(p.canPrint());
		assertFalse(p.canAssemble());
		assertFalse(user.canAssemble());
		assertTrue(p.canModify());
		assertTrue(p.canFillForms());
		assertFalse(p.hasOwnerRights());

		Decryptor owner = new Decryptor(encryptDictionary(), new EncryptionParams("owner"), ID); //$NON-NLS-1$
		assertTrue(owner.getPermissions().hasOwnerRights());
		assertTrue(new Permissions().hasOwnerRights());
	}

	@Test
	public void testCheckPassword() throws Exception {
		Decryptor d = new Decryptor(encryptDictionary(), new EncryptionParams("user"), ID); //$NON-NLS-1$
		assertTrue(d.checkPassword("user")); //$NON-NLS-1$
		assertTrue(d.checkPassword("owner")); //$NON-NLS-1$
		assertFalse(d.checkPassword("wrong")); //$NON-NLS-1$
		assertFalse(d.checkPassword(null));
		// checkPassword("owner") returned true above, yet the decryptor opened with the user
		// password stays not owner-authenticated.
		assertFalse(d.isOwnerAuthenticated());
	}
}
