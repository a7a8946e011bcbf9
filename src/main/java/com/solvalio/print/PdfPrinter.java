package com.solvalio.print;

import com.solvalio.pdf.source.StringSource;
import com.solvalio.pdf.api.Page;
import com.solvalio.pdf.PdfPrintException;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.PrintOptions;
import com.solvalio.document.PdfDocument;
import com.solvalio.license.LicenseValidator;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.InputStream;
import java.net.URL;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * PdfPrinter is a SDK to print PDF documents.
 */
public class PdfPrinter implements Printable
	{
	private static final String versionName = "jPDFPrint v4.00"; //$NON-NLS-1$
	private static final String demoVersionName = "jPDFPrint v4.00 - Demo Version"; //$NON-NLS-1$

	/**
	 * Creates an PdfPrinter object from URL.
	 * @param url	URL of the document to print.
	 * @param encryptionParams	The encryption params/credentials to use to open the document.
	 * @throws PdfException
	 */
	public PdfPrinter(String url, EncryptionParams encryptionParams) throws PdfException
		{
		// The text is wrapped in a StringSource, which opens it as a URL or else as a file path;
		// printDocument opens its String the same way.
		m_doc = new PdfDocument(new StringSource(url), encryptionParams);
		}

	public PdfPrinter(InputStream in, EncryptionParams encryptionParams) throws PdfException
		{
		m_doc = new PdfDocument(in, encryptionParams);
		}

	public PdfPrinter(URL url, EncryptionParams encryptionParams) throws PdfException
		{
		m_doc = new PdfDocument(url, encryptionParams);
		}

	/**
	 * Opens the document at the URL and prints it.
	 * @param url	URL of the document to print.
	 * @param printOptions Options for printing.
	 * @throws PdfException
	 * @throws PrinterException
	 */
	public static void printDocument(String url, PrintOptions printOptions, EncryptionParams encryptionParams) throws PrinterException, PdfException
		{
		// Opens a new document on every call and keeps no PdfPrinter afterwards.
		new PdfDocument(new StringSource(url), encryptionParams).print(printOptions);
		}

	/**
	 * Creates an PdfPrinter object from URL and prints PDF document.
	 * @param url	URL of the source document to print.
	 * @param outFileName destination file name.
	 * @param printOptions Options for printing.
	 * @throws PdfException
	 * @throws PrinterException
	 */
	public static void printToFile(String url, String outFileName, PrintOptions printOptions, EncryptionParams encryptionParams) throws PrinterException, PdfException
		{
		// Goes through the String constructor, so url is wrapped in a StringSource before output
		// goes to outFileName.
		new PdfPrinter(url, encryptionParams).print(outFileName, printOptions);
		}

	/**
	 * Prints PDF document.
	 * @param printOptions Options for printing.
	 * @throws PdfPrintException
	 * @throws PrinterException
	 */
	public void printPages(PrintOptions printOptions) throws PdfPrintException, PrinterException
		{
		m_doc.print(printOptions);
		}

	/**
	 * Prints PDF document.
	 * @param outFileName destination file name, or null for printing
	 * @param printOptions Options for printing.
	 * @throws PdfPrintException
	 * @throws PrinterException
	 */
	public void print(String outFileName, PrintOptions printOptions) throws PdfPrintException, PrinterException 
		{
		m_doc.print(outFileName, printOptions);
		}

	/**
	 * Prints PDF document.
	 * @param outFileName destination file name, or null for printing
	 * @param printOptions Options for printing.
	 * @param attributeSet definition of print and page attributes
	 * @throws PdfPrintException
	 * @throws PrinterException
	 */
	public void print(String outFileName, PrintOptions printOptions, PrintRequestAttributeSet attributeSet) throws PdfPrintException, PrinterException 
		{
		m_doc.print(outFileName, printOptions, attributeSet);
		}

	/**
	 * Prints PDF document.
	 * @param printOptions options for printing
	 * @throws PdfPrintException
	 * @throws PrinterException
	 */
	public void printAll(PrintOptions printOptions) throws PdfPrintException, PrinterException
		{
		// Passing null as the file name selects printing rather than file output, per the print
		// overload's own description.
		m_doc.print(null, printOptions);
		}

	/**
	 * Registers the specified license key.
	 * @param licenseKey The key to register.
	 * @return  the result of the license check.
	 */
	public static boolean registerLicense(String licenseKey)
		{
		return LicenseValidator.checkKey(licenseKey, (byte) 19);
		}

	/**
	 * Registers the specified license key.
	 * @param key The key to register.
	 */
	public static void setLicenseKey(String key)
		{
		// Unlike registerLicense, this passes versionName and returns nothing. All three license
		// methods use the byte 19.
		LicenseValidator.verifyKey(key, (byte) 19, versionName);
		}
	
	/**
	 * Registers the specified license key.
	 * @param key The key to register.
	 * @param app Applet requesting check.
	 * @return  the result of the license check.
	 */
	public static boolean registerLicense(String key, Applet app)
		{
		return LicenseValidator.checkApplet(key, (byte) 19, app);
		}

	/**
	 * Retrieves the version of the SDK.
	 */
	public static String getVersion()
		{
		// isCoreLimitSatisfied being true selects the demo name.
		if ( LicenseValidator.isCoreLimitSatisfied() )
			return demoVersionName;

		return versionName;
		}

	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
		{
		// Printable callback. Under the Printable contract, the returned PAGE_EXISTS or
		// NO_SUCH_PAGE tells the job whether pageIndex exists, so the job ends past the last page.
		return m_doc.print(g, pageFormat, pageIndex);
		}

	/**
	 * Returns the Document associated to this PdfPrinter
	 */
	public PrintOptions getDocument()
		{
		// Returns the document's print options, not a document.
		return m_doc.getPrintOptions();
		}

	/**
	 * Returns a Pageable implementation to print the document according to the passed job.
	 * @param job Job from which the print request attributes are taken.
	 * @return the Pageable for the document.
	 */
	public Pageable getPageable(PrinterJob job)
		{
		return m_doc.getPageable(job);
		}

	/**
	 * Replaces document in this PdfPrinter with the one passed as parameter.
	 * @param printOptions Options for printing.
	 */
	public void setDocument(PrintOptions printOptions)
		{
		// The options are handed to setPrintOptions on the existing document. m_doc itself is not
		// replaced.
		m_doc.setPrintOptions(printOptions);
		}

	public PageFormat getPageFormat(int index) throws IndexOutOfBoundsException
		{
		//The size of the paper as specified by the PDF.
		Page page = m_doc.getPageItem(index);
		// Size and imageable area both come from the PDF page, not printer defaults. Paper units
		// are 1/72 inch, so a 612 x 792 page is 8.5 x 11 inches. Each call builds a new PageFormat
		// in the default portrait orientation.
		Paper paper = new Paper();
		paper.setSize(page.getPaperSize().getWidth(), page.getPaperSize().getHeight());
		paper.setImageableArea(page.getImageableX(), page.getImageableY(), page.getImageableWidth(), page.getImageableHeight());  //Set the printable area

		PageFormat pageFormat = new PageFormat();
		pageFormat.setPaper(paper);
		return pageFormat;
		}

	public int getPageCount()
		{
		return m_doc.getPageCount();
		}

	public boolean hasPrintPermission()
		{
		// Reflects the permissions of the document as opened with the given encryption params.
		return m_doc.getPermissions().canPrint();
		}

	private PdfDocument m_doc;
	} // end PdfPrinter
