package com.solvalio.text;

import com.solvalio.pdf.writer.DocumentInfo;
import com.solvalio.core.OpenParameters;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.source.FileSource;
import com.solvalio.document.PdfDocument;
import com.solvalio.license.LicenseValidator;
import com.solvalio.reader.render.DocumentLoader;

import java.applet.Applet;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * This class is used to extract text, words, lines and blocks from pdf files and to search the text of a page.
 */
public class TextExtractor {
	/**
	 * Each constructor assigns this or throws PdfException, so every instance holds an opened
	 * document.
	 */
	private PdfDocument document;

	private final static String VERSION = "jPDFText v2.50";//$NON-NLS-1$

	private final static String DEMO_VERSION = VERSION + " - Demo Version"; //$NON-NLS-1$
		
	/**
	 * Opens a document.
	 * @param file 
	 *            The location of the PDF document to be opened
	 * @throws PdfException
	 *             Thrown if the document cannot be opened.
	 */
	public TextExtractor(String file, OpenParameters params) throws PdfException {
		// The path is wrapped in a FileSource, while the stream and URL constructors hand their
		// input straight to PdfDocument.
		FileSource source = new FileSource(file);
		document = new PdfDocument(source, params);
	}
		
	/**
	 * Opens a document.
	 * @param stream
	 *            A stream containing the PDF document.
	 * @throws PdfException
	 *             Thrown if the document cannot be opened.
	 */
	public TextExtractor(InputStream stream, OpenParameters params) throws PdfException {
		document = new PdfDocument(stream, params);
	}
	
	/**
	 * Constructs a TextExtractor object to extract text from the specified URL.
	 * @param input
	 *            the URL containing the pdf
	 */
	public TextExtractor(URL input, OpenParameters params) throws PdfException {
		document = new PdfDocument(input, params);
	}

	/**
	 * Returns information about the document.
	 */
	public DocumentInfo getInfo() {
		return (DocumentInfo) document.getInfo();
	}
	
	/**
	 * Reads the document information from the source stream.
	 * @param source
	 *            A stream for obtaining the source document information
	 * @throws PdfException
	 *             Thrown if the document information cannot be retrieved.
	 */
	public static DocumentInfo load(InputStream source, OpenParameters params) throws PdfException {
		// This is static and creates no extractor. Only document information is read from the
		// stream.
		return DocumentLoader.load(source, params);
	}


	/**
	 * Returns the title of the PDF document
	 * @return title of the document
	 */
	public String getTitle(){
		return getInfo().getTitle();
	}

	/**
	 * Returns the total number of pages in the document
	 * @return the page count
	 */
	public int getPageCount(){
		return document.getPageCount();
	}
	
	/**
	 * Creates a string from all the text in the document
	 * @return a string with all the text in the document
	 */
	public String getText() throws PdfException {
		if (document != null) {
			return document.getDocumentText();
		}
		return null;
	}

	/**
	 * Creates a string from all the text contained in a page
	 * @param pageIndex index of page to read text from
	 * @return a string with all the text on the page
	 */
	public String getPageText(int pageIndex) throws PdfException {
		if (document != null) {
			return document.getPageText(pageIndex);
		}
		return null;
	}

	/**
	 * Verify the license key is valid and active.
	 * @param license the license key
	 * @return true if the license key is valid and active.
	 */
	public static boolean validateKey(String license) {
		// The validator decodes the key with this product byte, so checkLicense must pass the same
		// value.
		return LicenseValidator.checkKey(license, (byte) 22);
	}

	/**
	 * Verify the license key is valid for the host of the applet's document base.
	 * @param license the license key
	 * @return true if the license key is valid and active.
	 */
	public static boolean checkLicense(String license, Applet applet) {
		return LicenseValidator.checkApplet(license, (byte) 22, applet);
	}
	
	/**
	 * Returns the product name.
	 */
	public static String getProductName() {
		// The answer depends on static license state shared with every other caller of
		// LicenseValidator. A valid key still counts as demo when the licensed core count is below
		// the available processors.
		if (LicenseValidator.isCoreLimitSatisfied()) {
			return DEMO_VERSION;
		} else {
			return VERSION;
		}
	}

	/**
	 * Words are appended in page order, starting at page 0. An empty document gives an empty
	 * Vector. A PdfException on any page stops the loop and discards the words collected so far.
	 */
	public Vector getAllWords() throws PdfException {
		if (document != null) {
			Vector wordsVector = new Vector();
			for (int pageIndex = 0; pageIndex < getPageCount(); pageIndex++) {
				wordsVector.addAll(getPageWords(pageIndex));
			}
			return wordsVector;
		}
		return null;
	}

	/**
	 * Returns the list of words found on the specified page.
	 */
	public Vector getPageWords(int page) throws PdfException {
		return document.getPageWords(page);
	}

	/**
	 * Returns the list of lines found on the specified page.
	 */
	public Vector getPageLines(int page) throws PdfException {
		return document.getPageLines(page);
	}

	/**
	 * Returns the list of blocks found on the specified page.
	 */
	public Vector getPageBlocks(int page) throws PdfException {
		return document.getPageBlocks(page);
	}
	
	/**
	 * Returns a list of all the items found on the specified page that match the given search text.
	 */
	public Vector searchPage(int page, String text, boolean caseSensitive, boolean wholeWord) throws PdfException {
		// The match list comes from the page's searchAll, using the given case and whole-word
		// options.
		return document.getPageItem(page).searchAll(text, caseSensitive, wholeWord);
	}

	/**
	 * Sets the password to be used for authenticating the document. 
	 * 
	 * @param password	User or owner password for decrypting the file.
	 * @throws PdfException Thrown if the password cannot be used to open the document.
	 */
	public void setPassword(String password) throws PdfException{
		// A rejected password surfaces as PdfException.
		if (!document.isLicensedKey(password)) throw new PdfException("Invalid password"); //$NON-NLS-1$
	}
}
