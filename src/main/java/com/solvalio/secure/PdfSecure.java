/*
 * Wraps one PdfDocument, loaded from a file name, stream or URL with encryption parameters, and
 * forwards each instance call to it. Those calls set or remove encryption, read info, permissions
 * and access flags, add a signature field to a page, attach a signature handler, list form fields
 * and save the document. The static license and version methods call only LicenseValidator.
 */
package com.solvalio.secure;

import com.solvalio.forms.acro.SignatureField;
import com.solvalio.forms.acro.AcroForm;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.SignatureHandler;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.PdfInfo;
import com.solvalio.document.PdfDocument;
import com.solvalio.license.LicenseValidator;

import java.applet.Applet;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

public class PdfSecure
	{
	private static final String versionName = "jPDFSecure v2.50"; //$NON-NLS-1$
	private static final String demoVersionName = "jPDFSecure v2.50 - Demo Version"; //$NON-NLS-1$

	public PdfSecure(String filename, EncryptionParams encryptionParams) throws PdfException
		{
		m_doc = new PdfDocument(filename, encryptionParams);
		}

	public PdfSecure(InputStream in, EncryptionParams encryptionParams) throws PdfException
		{
		m_doc = new PdfDocument(in, encryptionParams);
		}

	public PdfSecure(URL url, EncryptionParams encryptionParams) throws PdfException
		{
		m_doc = new PdfDocument(url, encryptionParams);
		}

	public void setEncryption(String owner, String user, Permissions p, String algorithm, int keylength) throws PdfException
		{
		// setSecurity takes the user password first, so the two passwords are passed in the
		// reverse of this method's parameter order.
		m_doc.setSecurity(user, owner, p, algorithm, keylength);
		}

	public boolean isRestricted()
		{
		return m_doc.hasOwnerAccess();
		}

	public PdfInfo getRootObject()
		{
		return m_doc.getInfo();
		}

	public Permissions getSecurity()
		{
		return m_doc.getPermissions();
		}

	public boolean isOptimized()
		{
		return m_doc.canAssemble();
		}

	public void saveAs(String destination) throws IOException, PdfException
		{
		m_doc.saveDocument(destination);
		}

	public void save(OutputStream out) throws IOException, PdfException
		{
		m_doc.saveDocument(out);
		}

	public static void setLicenseKey(String key)
		{
		// The boolean from checkKey is discarded; both setLicenseKey overloads pass the same byte
		// constant.
		LicenseValidator.checkKey(key, (byte) 20);
		}

	public static void setLicenseKey(String key, Applet applet)
		{
		LicenseValidator.checkApplet(key, (byte) 20, applet );
		}

	public static String getVersion()
		{
		if ( LicenseValidator.isCoreLimitSatisfied() )
			return demoVersionName;

		// The demo name is returned only when isCoreLimitSatisfied reports true.
		return versionName;
		}

	public boolean hasLicense()
		{
		return m_doc.isEncrypted();
		}

	public void setPassword(String password) throws PdfException
		{
		// The given password is forwarded to removeSecurity.
		m_doc.removeSecurity(password);
		}

	public void addContent(SignatureField visualApp, SignatureHandler handler) throws PdfException
		{
		// The field and handler go to setSignatureHandler together; getPageContent returns a field
		// of the type this method takes.
		m_doc.setSignatureHandler(visualApp, handler);
		}

	public SignatureField getPageContent(int pageIndex, String signatureName, Rectangle2D bounds) throws PdfException
		{
		// Adds a field named signatureName within bounds on the page at pageIndex and returns the
		// new field.
		return m_doc.getPage(pageIndex).addSignatureField(signatureName, bounds);
		}

	/**
	 * @return the fields of the document's form, or null if the document has no form
	 */
	public Vector getPages()
		{
		// A null form passes the cast unchanged and reaches the check below.
		AcroForm form = (AcroForm)m_doc.getAcroForm();

		if ( form == null )
			return null;

		return form.getFields();
		}

	private PdfDocument m_doc;
	} // end PdfSecure
