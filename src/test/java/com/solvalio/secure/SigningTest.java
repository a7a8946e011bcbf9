/*
 * Makes an RSA key and a self-signed certificate once, and hands the library a SignatureHandler
 * that builds a detached CMS signature over the stream it receives. The verify helper finds the
 * only ByteRange in the saved file, rebuilds the bytes it covers and checks the CMS signature
 * against them with that certificate. The first test signs a field added through PdfSecure and
 * checks the incremental save, the reopened field and its digest. The second test signs an
 * encrypted file through PdfDocument, checks that a second save does not sign again, and checks
 * that security changes on signed files throw.
 */
package com.solvalio.secure;

import static org.junit.Assert.*;

import com.solvalio.core.io.PeekableInput;
import com.solvalio.document.PdfDocument;
import com.solvalio.forms.acro.AcroForm;
import com.solvalio.forms.acro.SignatureField;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.SignatureHandler;

import java.awt.geom.Rectangle2D;
import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.regex.*;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.operator.jcajce.*;
import org.junit.*;

public class SigningTest {
	static KeyPair keys;
	static X509Certificate cert;
	/**
	 * JUnit makes a new instance for each test, so this count of sign calls starts at 0 in every
	 * test.
	 */
	int calls;

	@BeforeClass
	public static void makeKeyAndSelfSignedCertificate() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		keys = g.generateKeyPair();
		X500Name name = new X500Name("CN=Signing Test");
		Date now = new Date();
		// Issuer and subject are the same name, serial one, valid for 86400000 ms (one day),
		// signed with the pair's own private key.
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/** A caller's signer: a detached CMS signature made with the key and certificate above. */
	SignatureHandler signer() {
		return new SignatureHandler() {
			public byte[] sign(InputStream content) throws IOException {
				// Counted so a test can check how often the library asked for a signature.
				calls++;
				try {
					CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
					gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
					gen.addCertificate(new JcaX509CertificateHolder(cert));
					// The false argument makes the signature detached: the covered bytes are not
					// embedded, so verify must supply them again.
					return gen.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded("DER");
				} catch (Exception e) {
					// Wrapped because sign may only throw IOException.
					throw new IOException(e);
				}
			}
		};
	}

	static byte[] bytes(PdfDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.saveDocument(out);
		return out.toByteArray();
	}

	static byte[] unsigned() throws Exception {
		PdfDocument doc = new PdfDocument();
		doc.addPage(300, 200);
		return bytes(doc);
	}

	/** The bytes the one signature of file covers, after checking its ByteRange. */
	static byte[] covered(byte[] file, byte[][] contents) throws Exception {
		// The first range must start at offset 0; group 1 is its length a, groups 2 and 3 are the
		// start b and length c of the second range.
		Matcher m = Pattern.compile("/ByteRange\\s*\\[0 (\\d+) (\\d+) (\\d+)\\s*\\]").matcher(new String(file, "ISO-8859-1"));
		assertTrue(m.find());
		int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2)), c = Integer.parseInt(m.group(3));
		// The second range must end exactly at the end of the file.
		assertEquals(file.length, b + c);
		// The gap between a and b must be the whole hex string, angle brackets included.
		assertEquals('<', file[a]);
		assertEquals('>', file[b - 1]);
		// A second match would mean more than one signature.
		assertFalse(m.find());
		String hex = new String(file, a + 1, b - a - 2, "ISO-8859-1");
		// The leading "01" keeps leading zero bytes that BigInteger would drop, and the next line
		// removes that extra byte: hex "00AB" becomes 01 00 AB, then 00 AB.
		contents[0] = new BigInteger("01" + hex, 16).toByteArray();
		contents[0] = Arrays.copyOfRange(contents[0], 1, contents[0].length);
		// Joins bytes 0..a-1 with the c bytes from b: for a 100, b 200, c 50 the result is 150
		// bytes, taken from 0..99 and 200..249.
		byte[] signed = Arrays.copyOf(file, a + c);
		System.arraycopy(file, b, signed, a, c);
		return signed;
	}

	static SignerInformation verify(byte[] file) throws Exception {
		byte[][] contents = new byte[1][];
		byte[] signed = covered(file, contents);
		// Parses the Contents as a CMS ContentInfo, attaches the covered bytes as the detached
		// content, and takes its first signer.
		SignerInformation si = new CMSSignedData(new CMSProcessableByteArray(signed), ContentInfo.getInstance(new ASN1InputStream(contents[0]).readObject())).getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		return si;
	}

	@Test
	public void signatureFieldSignedOnSaveIncrementally() throws Exception {
		byte[] original = unsigned();
		PdfSecure secure = new PdfSecure(new ByteArrayInputStream(original), null);
		SignatureField field = secure.getPageContent(0, "Approval", new Rectangle2D.Double(20, 20, 150, 50));
		secure.addContent(field, signer());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		secure.save(out);
		byte[] file = out.toByteArray();
		// The unsigned file must be an unchanged prefix, so the signature was added as an appended
		// update.
		assertArrayEquals(original, Arrays.copyOf(file, original.length));
		SignerInformation si = verify(file);

		// reopened: the field is signed, and fillSignatures digests what the signature covers
		PdfDocument reopened = new PdfDocument(new ByteArrayInputStream(file), null);
		AcroForm form = (AcroForm)reopened.getAcroForm();
		assertTrue(form.hasSignatures());
		// In the PDF standard, SigFlags 3 sets both SignaturesExist and AppendOnly.
		assertEquals(3, form.getSigFlags());
		Vector fields = form.getSignatureFields();
		assertEquals(1, fields.size());
		SignatureField signed = (SignatureField)fields.get(0);
		assertTrue(signed.isSigned());
		// fillSignatures reads the file again to digest the signed ranges; that digest must equal
		// the messageDigest attribute inside the CMS.
		form.fillSignatures(new PeekableInput(new ByteArrayInputStream(file)));
		byte[] messageDigest = ((ASN1OctetString)si.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets();
		assertArrayEquals(messageDigest, signed.getSignatureHandler().getDigest());
		try {
			// Encrypting a signed document must fail with a message that mentions "signed".
			reopened.setSecurity("", "owner", new Permissions(0xFFFFFFFC), "AES", 128);
			fail();
		} catch (PdfException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("signed") > 0);
		}
	}

	@Test
	public void signsOnceAndRefusesSecurityChanges() throws Exception {
		PdfDocument plain = new PdfDocument(new ByteArrayInputStream(unsigned()), null);
		plain.setSecurity("", "owner", new Permissions(0xFFFFFFFC), "AES", 128);
		PdfDocument doc = new PdfDocument(new ByteArrayInputStream(bytes(plain)), new EncryptionParams("owner"));
		// The handler is bound to a new field on page 0, and signing happens during the save.
		doc.setSignatureHandler(doc.getPage(0).addSignatureField("Sig", new Rectangle2D.Double(10, 10, 100, 40)), signer());
		byte[] first = bytes(doc);
		byte[] second = bytes(doc);
		// no new signature: the signed revision is kept and the second save appends to it
		assertEquals(1, calls);
		assertArrayEquals(first, Arrays.copyOf(second, first.length));
		// Only the first file is verified, because the second has bytes after the signed range and
		// would fail the end-of-file check in covered.
		verify(first);

		PdfDocument reopened = new PdfDocument(new ByteArrayInputStream(second), new EncryptionParams("owner"));
		try {
			// Removing security from a signed file must fail the same way.
			reopened.removeSecurity("owner");
			fail();
		} catch (PdfException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("signed") > 0);
		}
	}
}
