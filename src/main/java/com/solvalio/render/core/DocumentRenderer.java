/*
 * Holds what a subclass reads from the catalog (outlines, form, page mode and layout, open
 * destination) and serves printing and per-page text and annotations by delegating to the Page
 * each index yields. Subclasses supply the page count, the pages and the permissions; the loaders
 * cast this object to PdfDocument, so a subclass must be one. Printing runs through
 * java.awt.print: print with a printer name sets up a PrinterJob whose Pageable hands every page
 * back to print with a Graphics, which draws that page with the stored options.
 */
package com.solvalio.render.core;

import com.solvalio.content.XRefTable;
import com.solvalio.core.text.TextItem;
import com.solvalio.document.PdfDocument;
import com.solvalio.forms.acro.AcroForm;
import com.solvalio.pdf.Outlines;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.PermissionException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.PrintOptions;
import com.solvalio.pdf.api.Page;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.source.Source;
import com.solvalio.render.RenderContext;
import com.solvalio.render.navigation.outlines.OutlineTree;


import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * The document as its pages are read, shown and printed: the state read from the catalog (outlines,
 * form, viewer settings, open action), printing, and text and annotations by page.
 */
public abstract class DocumentRenderer implements Printable {
	/**
	 * Returned by getFileInfo; set once by the constructor.
	 */
	protected Source source;
	protected Outlines outlines;
	protected AcroForm acroForm;
	/** The 0-based page the document opens at. */
	protected int openPageIndex;
	/** How the open page is shown: a zoom in percent, a fit mode name, or null. */
	protected String openDestination;
	protected String pageMode;
	protected String pageLayout;

	private XRefTable xref;
	/**
	 * Null until it is set or until getPrintOptions makes the defaults.
	 */
	private PrintOptions printOptions;

	protected DocumentRenderer(Source source) {
		this.source = source;
	}

	public abstract int getPageCount();

	public abstract Page getPageItem(int index);

	public abstract Permissions getPermissions();

	/**
	 * The outlines of the catalog, or null when it has none.
	 */
	protected Outlines loadOutlines(PdfDictionary catalog, DocState docState, ObjectRegistry registry, boolean load) throws PdfException {
		PdfObject dict = catalog.get("Outlines"); //$NON-NLS-1$
		if (!(dict instanceof PdfDictionary)) {
			return null;
		}
		// Passes this as the PdfDocument, so a subclass that is not one fails here with a
		// ClassCastException.
		return new OutlineTree(null, (PdfDictionary)dict, catalog, (PdfDocument)this, docState, registry, load);
	}

	/**
	 * The form of the catalog, or null when it has none.
	 */
	protected AcroForm loadAcroForm(XRefTable xref, PdfDictionary catalog, RenderContext context, boolean create, DocState docState) throws PdfException {
		PdfObject dict = catalog.get("AcroForm"); //$NON-NLS-1$
		if (!(dict instanceof PdfDictionary)) {
			return null;
		}
		// Same cast as in loadOutlines; create is handed to AcroForm unchanged.
		return new AcroForm((PdfDocument)this, xref, (PdfDictionary)dict, context, create, docState);
	}

	/**
	 * Reads the page mode and page layout.
	 */
	protected void readCatalogEntries(PdfDictionary catalog) throws PdfException {
		PdfObject mode = catalog.get("PageMode"); //$NON-NLS-1$
		// A value that is not a name, e.g. a string, leaves the field null.
		pageMode = mode instanceof PdfName ? ((PdfName)mode).getName() : null;
		PdfObject layout = catalog.get("PageLayout"); //$NON-NLS-1$
		pageLayout = layout instanceof PdfName ? ((PdfName)layout).getName() : null;
	}

	/**
	 * The destination the document opens at: the OpenAction array, or the destination of a GoTo
	 * open action (a named one looked up); null when there is none.
	 */
	protected PdfArray getOpenActionArray(PdfDictionary catalog) throws PdfException {
		PdfObject action = catalog.get("OpenAction"); //$NON-NLS-1$
		if (action instanceof PdfDictionary) {
			PdfObject s = ((PdfDictionary)action).get("S"); //$NON-NLS-1$
			// Only a GoTo action yields a destination; any other action type, or one without S,
			// gives null.
			action = s != null && s.isName("GoTo") ? ((PdfDictionary)action).get("D") : null; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (action instanceof PdfString || action instanceof PdfName) {
			String name = action instanceof PdfString ? ((PdfString)action).getValue() : ((PdfName)action).getName();
			// A named destination is looked up through a new DocState on this catalog, Dests
			// dictionary first, then the name tree.
			action = new DocState(catalog).getDestination(name);
			if (action instanceof PdfDictionary) {
				// A Dests entry may be a dictionary holding its array under D.
				action = ((PdfDictionary)action).get("D"); //$NON-NLS-1$
			}
		}
		// An empty array counts as none, so a returned array always has an element 0.
		return action instanceof PdfArray && ((PdfArray)action).size() > 0 ? (PdfArray)action : null;
	}

	/**
	 * The table the document's objects are read from.
	 */
	protected void setXRef(XRefTable xref) {
		this.xref = xref;
	}

	public Outlines getOutlines() {
		return outlines;
	}

	/**
	 * All pages, each page printed on the job's default page format.
	 */
	public Pageable getPageable(final PrinterJob job) {
		return new Pageable() {
			public int getNumberOfPages() {
				return getPageCount();
			}

			public PageFormat getPageFormat(int pageIndex) {
				// Every page gets the job's default format, whatever the page's own size.
				return job.defaultPage();
			}

			public Printable getPrintable(int pageIndex) {
				// The renderer serves all pages, and its print with a Graphics picks the page by
				// index.
				return DocumentRenderer.this;
			}
		};
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// NO_SUCH_PAGE for an index outside 0 to count - 1 tells the job that the document has
		// ended.
		if (pageIndex < 0 || pageIndex >= getPageCount()) {
			return NO_SUCH_PAGE;
		}
		// getPrintOptions creates defaults when none were set, so printing works without a call to
		// setPrintOptions.
		getPageItem(pageIndex).print((Graphics2D)graphics, pageFormat, getPrintOptions());
		return PAGE_EXISTS;
	}

	/**
	 * Prints every page on the default printer.
	 */
	public void print(PrintOptions printOptions) throws PermissionException, PrinterException {
		print(null, printOptions, null);
	}

	/**
	 * Prints every page: on the default printer when printerName is null, on the printer of that
	 * name, or else into the file of that name as PostScript.
	 */
	public void print(String printerName, PrintOptions printOptions, PrintRequestAttributeSet attributes) throws PermissionException, PrinterException {
		Permissions permissions = getPermissions();
		// A null Permissions object means no check; owner rights allow printing even when printing
		// is not permitted.
		if (permissions != null && !permissions.hasOwnerRights() && !permissions.canPrint()) {
			throw new PermissionException("No permission to print the document."); //$NON-NLS-1$
		}
		if (printOptions != null) {
			// A null argument keeps the options set before.
			setPrintOptions(printOptions);
		}

		PrinterJob job = PrinterJob.getPrinterJob();
		FileOutputStream file = null;
		try {
			if (printerName != null) {
				PrintService service = null;
				PrintService[] services = PrinterJob.lookupPrintServices();
				// The first service whose name matches exactly is taken.
				for (int i = 0; i < services.length && service == null; i++) {
					if (printerName.equals(services[i].getName())) {
						service = services[i];
					}
				}
				if (service == null) {
					// With no printer of that name, the name is used as a file path, and
					// PostScript is written there by the first stream service found.
					StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript"); //$NON-NLS-1$
					if (factories.length == 0) {
						throw new PrinterException("No PostScript print service."); //$NON-NLS-1$
					}
					// Opening the file creates or truncates it; an IOException here becomes a
					// PrinterException naming the file.
					file = new FileOutputStream(printerName);
					service = factories[0].getPrintService(file);
				}
				job.setPrintService(service);
			}

			job.setPageable(getPageable(job));
			if (attributes != null) {
				job.print(attributes);
			} else {
				job.print();
			}
		} catch (IOException e) {
			throw new PrinterException(new StringBuffer("Error writing ").append(printerName).append(": ").append(e.getMessage()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// The file is closed after the job returns, and a failure to close is ignored.
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void setPrintOptions(PrintOptions printOptions) {
		this.printOptions = printOptions;
	}

	/**
	 * The options set last, or the defaults.
	 */
	public PrintOptions getPrintOptions() {
		if (printOptions == null) {
			// Created once and kept, so later calls return the same object.
			printOptions = new PrintOptions();
		}
		return printOptions;
	}

	/**
	 * The text of all pages, a line break after each.
	 */
	public String getDocumentText() throws PdfException {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < getPageCount(); i++) {
			// Each page's text is followed by a newline, so three pages give three newlines and no
			// pages give an empty string.
			text.append(getPageText(i)).append('\n');
		}
		return text.toString();
	}

	/**
	 * The text of the page with the 0-based index; empty when it has none.
	 */
	public String getPageText(int pageIndex) throws PdfException {
		return getPageItem(pageIndex).getText();
	}

	/**
	 * The words of the page with the 0-based index in reading order, each with its bounds.
	 */
	public Vector getPageWords(int pageIndex) throws PdfException {
		Vector words = new Vector();
		Vector lines = getPageLines(pageIndex);
		for (int i = 0; i < lines.size(); i++)
			words.addAll(((TextItem) lines.get(i)).getWords());
		return words;
	}

	/**
	 * The lines of text of the page with the 0-based index, top to bottom.
	 */
	public Vector getPageLines(int pageIndex) throws PdfException {
		return getPageItem(pageIndex).getTextLines();
	}

	/**
	 * The blocks of text of the page with the 0-based index: runs of lines with no gap larger than
	 * a line between them.
	 */
	public Vector getPageBlocks(int pageIndex) throws PdfException {
		return TextItem.toBlocks(getPageLines(pageIndex));
	}

	/**
	 * Where the document was read from.
	 */
	public Source getFileInfo() {
		return source;
	}

	/**
	 * The annotations of the page with the 1-based number; empty when it has none.
	 */
	public Vector getPageAnnotations(int pageNumber) throws PdfException {
		// The 1-based number is turned into getPageItem's 0-based index.
		Vector annotations = getPageItem(pageNumber - 1).getAnnotationList();
		// A null list from the page becomes a new empty Vector, so callers never get null.
		return annotations != null ? annotations : new Vector();
	}
}
