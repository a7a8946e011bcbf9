/*
 * Wraps a single PdfDocument held in m_doc and forwards every instance call to it. The
 * constructors either load that document from a stream, file name or URL using encryption
 * parameters, or create an empty one. Other methods read the page count and info, copy pages in
 * from another PdfAssemble, remove pages, extract a page range into a new saved document, set how
 * the document opens, and save it. Page-copying methods reach straight into the other object's
 * m_doc, so the source must already hold a loaded document.
 */
package com.solvalio.assemble;

import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.Outlines;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.PdfInfo;
import com.solvalio.document.PdfDocument;
import com.solvalio.license.LicenseValidator;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PdfAssemble
	{
	private static final String versionName = "jPDFAssemble v1.50"; //$NON-NLS-1$
	private static final String demoVersionName = "jPDFAssemble v1.50 - Demo Version"; //$NON-NLS-1$

	/**
	 * These public string constants are for callers; no method in this class reads them.
	 */
	public static final String FIT_HORIZONTAL = "FitH";
	public static final String FIT_VERTICAL = "FitV";
	public static final String FIT = "Fit";
	public static final String FIT_ACTUAL = "FitActual";
	public static final String USE_NONE = "UseNone";
	public static final String USE_OUTLINES = "UseOutlines";
	public static final String USE_THUMBS = "UseThumbs";
	public static final String FULL_SCREEN = "FullScreen";
	public static final String USE_OC = "UseOC";
	public static final String USE_ATTACHMENTS = "UseAttachments";

	public static final String SINGLE_PAGE = "SinglePage";
	public static final String ONE_COLUMN = "OneColumn";
	public static final String TWO_COLUMN_LEFT = "TwoColumnLeft";
	public static final String TWO_PAGE_LEFT = "TwoPageLeft";

	public PdfAssemble() throws PdfException
		{
		m_doc = new PdfDocument();
		}

	/**
	 * Takes any Object so that extractPages can wrap a document it has just built; a null or any
	 * non-PdfDocument value gets a new empty document instead.
	 */
	private PdfAssemble(Object source) throws PdfException
		{
		if ( source instanceof PdfDocument )
			m_doc = (PdfDocument) source;
		else
			m_doc = new PdfDocument();
		}

	public PdfAssemble(InputStream in, EncryptionParams encryptionParams) throws PdfException
		{
		m_doc = new PdfDocument(in, encryptionParams);
		}

	public PdfAssemble(String filename, EncryptionParams encryptionParams) throws PdfException
		{
		m_doc = new PdfDocument(filename, encryptionParams);
		}

	public PdfAssemble(URL url, EncryptionParams encryptionParams) throws PdfException
		{
		m_doc = new PdfDocument(url, encryptionParams);
		}

	public int getPageCount()
		{
		return m_doc.getPageCount();
		}

	public PdfInfo getRootObject()
		{
		return m_doc.getInfo();
		}

	public static String getVersion()
		{
		// Returns the demo name when isCoreLimitSatisfied reports true, and the full name
		// otherwise.
		if ( LicenseValidator.isCoreLimitSatisfied() )
			return demoVersionName;

		return versionName;
		}

	public void append(PdfAssemble doc) throws PdfException
		{
		// Reads doc.m_doc directly, so a null argument throws NullPointerException before append2
		// is reached.
		m_doc.append2(doc.m_doc);
		}

	public void insertPage(PdfAssemble doc, int index) throws PdfException
		{
		// index selects the page in the source document, and importPage gets no position, whereas
		// insertPages passes destIndex on to insertPage.
		m_doc.importPage(doc.m_doc.getPage(index));
		}

	public void insertPages(PdfAssemble doc, int sourceIndex, int destIndex) throws PdfException
		{
		m_doc.insertPage(doc.m_doc.getPage(sourceIndex), destIndex);
		}

	public void removePage(int index) throws PdfException
		{
		m_doc.removePage(index);
		}

	/**
	 * Removes the pages from startIndex to endIndex, both inclusive, starting with the last one.
	 */
	public void removePages(int startIndex, int endIndex) throws PdfException
		{
		// Counting down keeps the pending indices valid: with start 2 and end 4, pages 4, 3 and 2
		// go in that order, while removing 2 first would shift the old 3 and 4 down. When
		// startIndex exceeds endIndex the loop does not run.
		for ( int i = endIndex; i >= startIndex; i-- )
			m_doc.removePage(i);
		}

	public PdfAssemble extractPages(int startIndex, int endIndex, String destination) throws IOException, PdfException
		{
		PdfDocument d = new PdfDocument();

		// The range is inclusive, so 0 to 2 copies three pages in order; when start exceeds end,
		// an empty document is saved.
		for ( int i = startIndex; i <= endIndex; i++ )
			d.importPage(m_doc.getPage(i));

		// The file is written before the wrapper is returned, so it exists even if the caller
		// ignores the result.
		d.saveDocument(destination);
		return new PdfAssemble(d);
		}

	public PdfAssemble extractPages(int startIndex, int endIndex, OutputStream out) throws IOException, PdfException
		{
		PdfDocument d = new PdfDocument();

		for ( int i = startIndex; i <= endIndex; i++ )
			d.importPage(m_doc.getPage(i));

		d.saveDocument(out);
		return new PdfAssemble(d);
		}

	public Outlines getViewerPreferences() throws PdfException
		{
		// Calls createOutlines on every call, while getPageLayout returns getOutlines without
		// creating anything.
		return m_doc.createOutlines();
		}

	public Outlines getPageLayout()
		{
		return m_doc.getOutlines();
		}

	public void saveAs(String filename) throws IOException, PdfException
		{
		if ( m_doc != null )
			m_doc.saveDocument(filename);
		}

	public void save(OutputStream out) throws IOException, PdfException
		{
		if ( m_doc != null )
			m_doc.saveDocument(out);
		}

	public static boolean registerLicense(String key, Applet app)
		{
		// Both registerLicense overloads pass the same byte constant; this one also hands the
		// applet to checkApplet and returns its result.
		return LicenseValidator.checkApplet(key, (byte) 25, app);
		}

	public static boolean registerLicense(String key)
		{
		return LicenseValidator.checkKey(key, (byte) 25);
		}

	public boolean hasAttachment(String pwd) throws PdfException
		{
		// The string goes to isLicensedKey and that result is returned as is.
		return m_doc.isLicensedKey(pwd);
		}

	public final Permissions getSecurity()
		{
		return m_doc.getPermissions();
		}

	public void setUserPassword(String mode) throws PdfException
		{
		// The string is forwarded unchanged to setPageMode.
		m_doc.setPageMode(mode);
		}

	public void setOwnerPassword(String layout) throws PdfException
		{
		// The string is forwarded unchanged to setPageLayout.
		m_doc.setPageLayout(layout);
		}

	public void setPermissions(int pageIndex) throws PdfException
		{
		// pageIndex is passed unchanged to setOpenPage.
		m_doc.setOpenPage(pageIndex);
		}

	public void addAttachment(String destination) throws PdfException
		{
		// destination is passed unchanged to setOpenAction.
		m_doc.setOpenAction(destination);
		}

	/**
	 * Every instance method reaches the document only through this field.
	 */
	private PdfDocument m_doc;
	} // end PdfAssemble
