/*
 * Holds a PDF document in memory and edits it through a writer that owns the trailer, the object
 * store, the version and the encryption. A document is either parsed from a file, stream or URL
 * source, or created empty. The class keeps a vector of page wrappers whose order must always
 * match the catalog's page tree, because page moves, inserts and deletes change both by the same
 * index. On top of that it assembles pages from other documents, adds image and text pages, and
 * moves annotations in and out as FDF or XFDF. It also manages security, optional content groups,
 * fonts, embedded files and the open action, and reports every change to registered listeners as
 * numbered DocumentEvents. Saving first attaches each page's annotations, then chooses between an
 * incremental save and a full save.
 */
package com.solvalio.document;

import com.solvalio.document.io.PdfWriter;
import com.solvalio.document.signing.SignatureDictionary;
import com.solvalio.pdf.writer.DocumentInfo;
import com.solvalio.document.writer.FontNames;
import com.solvalio.document.writer.ImageData;
import com.solvalio.document.writer.ImageExporter;
import com.solvalio.pdf.writer.ImagePage;
import com.solvalio.document.writer.StampKey;
import com.solvalio.document.writer.TextBuilder;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentListener;
import com.solvalio.pdf.EmbeddedFile;
import com.solvalio.pdf.EncryptionParams;
import com.solvalio.pdf.ImageExportOptions;
import com.solvalio.pdf.OptionalGroup;
import com.solvalio.pdf.Outlines;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.PdfInfo;
import com.solvalio.pdf.PermissionException;
import com.solvalio.pdf.Permissions;
import com.solvalio.pdf.PrintOptions;
import com.solvalio.pdf.SignatureOptions;
import com.solvalio.pdf.TextOptions;
import com.solvalio.core.annotations.model.Annotation;
import com.solvalio.pdf.forms.acro.Xml.XmlElement;
import com.solvalio.pdf.forms.acro.Xml.XmlException;
import com.solvalio.pdf.api.DocumentApi;
import com.solvalio.pdf.api.Page;
import com.solvalio.pdf.forms.PdfForm;
import com.solvalio.forms.acro.SignatureField;
import com.solvalio.forms.acro.AcroForm;
import com.solvalio.forms.acro.FormField;
import com.solvalio.pdf.forms.acro.SignatureHandler;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfPlaceholder;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.crypto.Decryptor;
import com.solvalio.pdf.source.EmptySource;
import com.solvalio.pdf.source.FileSource;
import com.solvalio.pdf.source.Source;
import com.solvalio.pdf.source.StreamSource;
import com.solvalio.pdf.source.UrlSource;
import com.solvalio.pdf.util.BoxUtil;
import com.solvalio.pdf.util.DocUtil;
import com.solvalio.pdf.util.ExtensionUtil;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.pdf.util.ImageTypes;
import com.solvalio.pdf.util.Messages;
import com.solvalio.pdf.util.OptionalContentGroup;
import com.solvalio.pdf.util.PathUtil;
import com.solvalio.pdf.util.StreamUtil;
import com.solvalio.pdf.util.StreamWriter;
import com.solvalio.pdf.xref.FdfDocument;
import com.solvalio.content.XRefTable;
import com.solvalio.render.core.DocState;
import com.solvalio.render.core.DocumentRenderer;
import com.solvalio.render.core.EmbeddedFileManager;
import com.solvalio.render.core.ObjectRegistry;
import com.solvalio.render.core.PageTree;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.render.navigation.outlines.OutlineTree;
import com.solvalio.report.engine.GeneratedReport;
import com.solvalio.report.engine.ReportGenerator;
import com.solvalio.report.engine.ReportPage;
import com.solvalio.report.engine.ReportSource;
import com.solvalio.report.result.Report;
import com.solvalio.report.result.ReportMetadata;
import com.solvalio.report.template.ReportOptions;
import com.solvalio.report.template.ReportTemplate;
import com.sun.imageio.plugins.png.PNGMetadata;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.AttributedString;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JButton;
import javax.swing.text.BadLocationException;

/**
 * The fields source, outlines, acroForm, openPageIndex, openDestination, pageMode and pageLayout
 * are used here but not declared, so they come from DocumentRenderer, which also provides
 * printing, text extraction and page annotation lookup.
 */
public class PdfDocument extends DocumentRenderer implements DocumentApi {
	
	/**
	 * getProductName returns the demo string when the core-limit check is satisfied and this
	 * string otherwise.
	 */
	private static final String VERSION = "jPDFProcess v4.50"; //$NON-NLS-1$
	private static final String DEMO_VERSION = "jPDFProcess v4.50 - Demo Version"; //$NON-NLS-1$
	
	private static final String ANNOTS_KEY = "annots"; //$NON-NLS-1$
	
	/**
	 * Built lazily by createDefaultFont, and only when the core-limit check passes; otherwise it
	 * stays null and getDefaultFont returns null.
	 */
	private PdfObjectRef defaultFont;
	/**
	 * Every object added to the document goes through this writer. It also holds the version
	 * numbers and the decrypter that the permission and security methods query.
	 */
	private PdfWriter writer;
	private PdfDictionary trailer;
	/**
	 * Holds PdfPage wrappers in page-tree order with 0-based indexes. Code that adds or removes a
	 * page must update this vector and the page tree at the same index.
	 */
	private Vector pages = new Vector();
	private DocumentInfo info;
	/**
	 * fireEvent notifies these listeners synchronously, in the order they were added.
	 */
	private Vector listeners = new Vector();

	/**
	 * Maps an Image object to the reference of its stored image XObject, so drawing the same image
	 * again reuses one object.
	 */
	private Hashtable imageCache = new Hashtable();
	/**
	 * Maps a font name (Font.getFontName) to its font dictionary reference; getFontRef and
	 * embedFont both fill it, so an embedded font is found again by getFontRef.
	 */
	private Hashtable fontCache = new Hashtable();
	/**
	 * Created on first use by getStampRef and searched linearly with StampKey.equals.
	 */
	private Vector stampCache;
	/**
	 * Links PDF dictionaries to optional content groups; loadDocument sets its root catalog, and
	 * addOptionalContentGroup registers new groups here.
	 */
	private ObjectRegistry objectRegistry = new ObjectRegistry();

	private DocState docState;
	private EmbeddedFileManager embeddedFiles;
	
	/**
	 * Set by setSignatureHandler and used by the next saveDocument, which clears both fields
	 * afterwards so that only one save signs.
	 */
	private SignatureHandler signatureHandler;
	private SignatureOptions signatureOptions;

	// Set when pages or security are removed; the next full save then compacts the file.
	private boolean dirty = false;
	
	/**
	 * The order of steps matters: pages must be in the vector before the open action is read,
	 * because readOpenAction matches page dictionaries against it. Trimming to the licensed page
	 * count must happen before DocumentInfo is built, so that the info records the pages actually
	 * kept.
	 */
	private void loadDocument(PdfWriter pdfWriter) throws PdfException {
		writer = pdfWriter;
		trailer = writer.getTrailer();
		if (trailer == null) {
			throw new PdfException("Unable to parse document");
		}
		
		// The Helvetica default font is only registered when the core-limit check passes, the same
		// condition under which getProductName reports the demo string.
		if (LicenseValidator.isCoreLimitSatisfied()) {
			createDefaultFont(writer);
		}
		
		final PdfDictionary catalog = (PdfDictionary)trailer.get("Root");
		if (catalog == null) {
			throw new PdfException("Missing root catalog.");
		}
		
		docState = new DocState(catalog);
		embeddedFiles = new EmbeddedFileManager(catalog);
		objectRegistry.setRoot(catalog);
		// Outlines and the form are loaded before the page walk; both receive the shared docState
		// and objectRegistry so later merges and edits see one registry.
		outlines = loadOutlines(catalog, docState, objectRegistry, true);
		acroForm = loadAcroForm(writer, catalog, new RenderContext(objectRegistry), true, docState);

		// The visitor is called for each leaf page in tree order and appends a wrapper, so a
		// page's vector index equals its position in the page tree.
		PageTree.Visitor visitor = new PageTree.Visitor() {
			public void visit(PageTree parent, PdfDictionary page, int index) throws PdfException {
				pages.add(new PdfPage(PdfDocument.this, page, parent));
			}

			public PdfDictionary getRoot() {
				return catalog;
			}
		};
		// The walk starts at the catalog's Pages node with no parent and a starting index of 0.
		PageTree.walk((PdfDictionary)catalog.get("Pages"), null, 0, visitor, false); //$NON-NLS-1$
		
		if (LicenseValidator.isCoreLimitSatisfied() ) {
			// Deletes the page at index max until the count fits, without checking permissions.
			// For example, with a limit of 5 and 8 pages, index 5 is removed three times, leaving
			// pages 0 to 4.
			while (getPageCount() > LicenseValidator.getMaxPages()) {
				deletePage(LicenseValidator.getMaxPages(), true, false);
			}
		}

		// Catalog entries are read before the open action; readOpenAction then sets openPageIndex
		// and openDestination from the OpenAction array, if there is one.
		readCatalogEntries(catalog);
		readOpenAction(getOpenActionArray(catalog));

		int pageCount = pages.size();
		// The page count is taken after trimming, so DocumentInfo sees at most the licensed number
		// of pages.
		info = new DocumentInfo(pageCount, trailer, writer);
		setXRef(writer);
	}
	
	/**
	 * Accepts the destination array of an OpenAction. If the array is null, nothing changes and
	 * openPageIndex and openDestination keep their previous values.
	 */
	private void readOpenAction(PdfArray openActionsArray) throws PdfException {
		if (openActionsArray != null) {
			// Get first entry as a page dictionary and find the associated page index.
			PdfObject pageDictObject = openActionsArray.get(0);
			// When the first element matches no page dictionary, openPageIndex keeps its prior
			// value.
			if (pageDictObject instanceof PdfDictionary) {
				PdfDictionary pageDict = (PdfDictionary)pageDictObject;
				for (int p = 0; p < pages.size(); ++p) {
					PdfPage docPage = (PdfPage)pages.get(p);
					if (pageDict.equals(docPage.getPageDictionary())) {
						openPageIndex = indexOfPage(docPage);
						break;
					}
				}
			}
				
			// Parse the destination entry.
			if (openActionsArray.size() == 2 || openActionsArray.size() == 3) {
				// For 2- or 3-element arrays the second element is taken as a fit name, such as
				// Fit turning into "Fit"; a non-name clears the destination.
				PdfObject destinationObj = openActionsArray.get(1);
				if (destinationObj instanceof PdfName) {
					openDestination = ((PdfName)destinationObj).getName();
				} else {
					openDestination = null;
				}
			} else if (openActionsArray.size() == 5) {
				// For a 5-element array such as [page /XYZ left top 1.25], the zoom 1.25 is stored
				// as the percent string "125.0". setOpenAction later parses that back and divides
				// by 100. Array lengths other than 2, 3 and 5 leave openDestination unchanged.
				if (openActionsArray.get(4) instanceof PdfReal) {
					PdfReal r = (PdfReal)openActionsArray.get(4);
					openDestination = String.valueOf(r.doubleValue() * 100.0);
				} else {
					openDestination = null;
				}
			}
		}
		
	}

	/**
	 * Wraps the URL in a UrlSource and loads it through the Source constructor, like the stream
	 * and path constructors below.
	 */
	public PdfDocument(URL url, EncryptionParams encryptionParams) throws PdfException {
		this(new UrlSource(url), encryptionParams);
	}

	/**
	 * @param inputStream : input stream to be used for pdf document
	 * @param encryptionParams : {@link com.solvalio.pdf.EncryptionParams} object containing the encryption info. For non-encrypted document use <code>null</code>.
	 */
	public PdfDocument(InputStream inputStream, EncryptionParams encryptionParams) throws PdfException {
		// The stream is wrapped in a StreamSource and opened through the Source constructor.
		this( new StreamSource( inputStream ), encryptionParams );
	}

	/**
	 * @param filePath : the full path of the file to be used for pdf document
	 * @param encryptionParams : {@link com.solvalio.pdf.EncryptionParams} object containing the encryption info. For non-encrypted document use <code>null</code>.
	 */
	public PdfDocument(String filePath, EncryptionParams encryptionParams) throws PdfException {
		// The path is wrapped in a FileSource, so getSourceFile returns that file later.
		this(new FileSource(filePath), encryptionParams);
	}
	
	/**
	 * Creates a document with no pages: the writer starts with fresh file IDs and the catalog
	 * comes from its trailer. Outlines and the form are not loaded, and the page tree is created
	 * on demand by getPageTree.
	 */
	public PdfDocument() throws PdfException {
		super(new EmptySource());
		// Both entries of the new ID array are the same string (see createFileIds).
		writer = new PdfWriter(createFileIds());
		trailer = writer.getTrailer();
		
		if (LicenseValidator.isCoreLimitSatisfied()) {
			createDefaultFont(writer);
		}

		PdfDictionary catalog = getCatalog();
		embeddedFiles = new EmbeddedFileManager(catalog);
		docState = new DocState(catalog);
		info = new DocumentInfo(0, trailer, writer);

		info.setCreationDate(new Date());
		info.setModDate(info.getCreationDate());
		// The producer entry starts with the product name from getProductName, so a demo build
		// stamps the demo string into the info.
		info.setProducer(new StringBuffer(String.valueOf(getProductName())).append(" - http://www.acme.example").toString()); //$NON-NLS-1$
	}
	
	/**
	 * Opens the source stream and parses it. An IOException from either step becomes a
	 * PdfException carrying the original message, while PdfExceptions from parsing pass through
	 * unchanged.
	 */
	public PdfDocument(Source source, EncryptionParams encryptionParams) throws PdfException {
		super(source);
		
		try {
			loadDocument(new PdfWriter(source.openStream(), encryptionParams));
		} catch (IOException e) {
			throw new PdfException(new StringBuffer("Error reading input stream: ").append(e.getMessage()).toString()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Adds a Type1 Helvetica font dictionary with WinAnsiEncoding to the given xref table once;
	 * later calls return the cached reference without adding a new object.
	 */
	private PdfObjectRef createDefaultFont(XRefTable xrefTable) {
		if (defaultFont == null) {
			PdfDictionary font = new PdfDictionary();
			font.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			font.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			font.put("Name", new PdfName("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
			font.put("BaseFont", new PdfName("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
			font.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultFont = xrefTable.addObject(font);
		}
		
		return defaultFont;
	}
	
	/**
	 * Returns null when the core-limit check prevented createDefaultFont from running.
	 */
	final PdfObjectRef getDefaultFont() {
		return defaultFont;
	}
	
	/**
	 * Appends the source's pages as one new intermediate Pages node. Each page is copied into this
	 * writer, and then catalog references, form fields and outlines are merged through one shared
	 * refs table. Appending a document to itself is refused, and both documents need assemble
	 * permission.
	 */
	public void append2(PdfDocument source) throws PdfException {
		if (source == this) {
			throw new PdfException("Cannot append the same document."); //$NON-NLS-1$
		}

		checkAssemblePermission(this);
        checkAssemblePermission(source);

        // sourceCount holds this document's page count, and appendCount holds the number of pages
        // to take from the argument.
        int sourceCount = getPageCount();
		int appendCount = source.getPageCount();
		
		// Clamps the append to the license limit. For example, with a limit of 10, 7 pages here
		// and 5 in the source, appendCount drops by 2 to 3. With 10 pages here it drops to 0 and
		// the method returns before changing anything.
		if (LicenseValidator.isCoreLimitSatisfied()) {
			if ((sourceCount + appendCount) > LicenseValidator.getMaxPages()) {
				appendCount -= (sourceCount + appendCount) - LicenseValidator.getMaxPages();
				if (appendCount <= 0) {
					return;
				}
			}
		}

		// Raises this document's PDF version to the source's if the source is newer.
		mergeVersion(source);

        // Collects the references already used by this document's page resources; remapPageRefs
        // consults them to fill refs before each source page is stored.
        Hashtable sourceForms = collectPageRefs(this);
		Hashtable sourceAnnots = collectAnnotRefs(this);

        Hashtable refs = new Hashtable();

		// The new Pages node receives the appended page references; its Count is set to
		// appendCount before the loop.
		PdfDictionary kids = new PdfDictionary();
		kids.put("Type", new PdfName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfArray pageRefs = new PdfArray();
		kids.put("Kids", pageRefs); //$NON-NLS-1$

		kids.put("Count", new PdfNumber(appendCount)); //$NON-NLS-1$
		PdfObjectRef kidsRef = writer.addObject(kids);
		
		// Each source page is reparented to the new node and stored in this writer through
		// resolveAndStore with the shared refs table; pages without an indirect reference are
		// skipped and not added to Kids.
		for (int i = 0; i < appendCount; ++i) {
			PdfPage page = source.getPage(i);
			PdfDictionary pageDict = (PdfDictionary)page.pageDict.getObject();
            PdfObjectRef pageDictRef = page.pageDict.getRef();

            if (pageDictRef == null) {
                continue;
            }

            Resources.prepare(pageDict);

            // Parent must point to the new node before storing, so that the copied page's Parent
            // resolves to kidsRef in this document.
            pageDict.put("Parent", kidsRef); //$NON-NLS-1$
			remapPageRefs(sourceForms, sourceAnnots, page, refs);
			PdfObjectRef ref = writer.resolveAndStore(pageDictRef, pageDict, refs);

			pageRefs.add(ref);
		}
		
		// If this document's page tree has no Kids array, the new node becomes the catalog's Pages
		// root. Otherwise it is added as a kid and the root Count grows, for example from 4 to 7
		// when 3 pages are appended.
		PdfDictionary srcPages = getPageTree();
		PdfArray destKids = (PdfArray)srcPages.get("Kids"); //$NON-NLS-1$
		
		if (destKids == null) {
			PdfDictionary catalog = getCatalog();
			catalog.put("Pages", kidsRef); //$NON-NLS-1$
		} else {
			destKids.add(kidsRef);
			kids.put("Parent", srcPages.getRef()); //$NON-NLS-1$
			int count = GeometryUtil.toInt(srcPages.get("Count")) + appendCount; //$NON-NLS-1$
			srcPages.put("Count", new PdfNumber(count)); //$NON-NLS-1$
		}
		
		// Catalog-level references from the source are merged through the same refs table, and
		// docState is rebuilt from the merged catalog so later steps see the new entries.
		DocState.mergeRefs(getCatalog(), source.getCatalog(), refs);
		docState = new DocState(getCatalog());
		
		// The form is merged only when the source has one; mergeForm either copies the whole
		// AcroForm or merges into the existing one.
		if (source.acroForm != null) {
			mergeForm(source, refs);
		}
		
		// Wrappers are created after the tree is linked; one event of type 3 is fired per appended
		// page with its new 0-based index.
		for (int i = 0; i < appendCount; ++i) {
			PdfDictionary page = (PdfDictionary)pageRefs.get(i);
			PdfPage p = new PdfPage(this, page);
			pages.add(p);
			fireEvent(new DocumentEvent(this, 3, pages.size() - 1));
		}

		// Source outlines are merged into this document's tree, creating an empty tree first if
		// none exists, and event 11 reports the outline change.
		if (source.outlines != null) {
			if (outlines == null) {
				createOutlines();
			}
			
			((OutlineTree)outlines).mergeFrom(this, (OutlineTree)source.outlines, refs, docState, objectRegistry);
			fireEvent(new DocumentEvent(this, 11, -1));
		}
	}

	/**
	 * Without a form here, the source AcroForm dictionary is copied through refs, set as the
	 * catalog's AcroForm and then loaded; otherwise the source fields are merged into the existing
	 * form.
	 */
	private void mergeForm(PdfDocument src, Hashtable refs) throws PdfException {
		if (acroForm == null) {
			PdfDictionary srcAcroForm = src.acroForm.getAcroForm();
			PdfObjectRef srcRef = srcAcroForm.getRef();
			PdfObjectRef ref = writer.resolveAndStore(srcRef, srcAcroForm, refs);
			PdfDictionary catalog = getCatalog();
			catalog.put("AcroForm", ref); //$NON-NLS-1$

			acroForm = loadAcroForm(writer, catalog, new RenderContext(objectRegistry), true, docState);
		} else {
			acroForm.mergeFrom(src.acroForm, writer, new RenderContext(objectRegistry), docState, refs);
		}
	}
	
	/**
	 * adds an image to the current document. The image format is determined from the file's extension.
	 * @param imageFile
	 */
	public void addImage(File imageFile) throws PdfException, IOException {
		// The extension is checked before the file is opened, so an unsupported type fails without
		// touching the file.
		String extension = ExtensionUtil.getExtension(imageFile);
		
		if (extension == null || !ImageTypes.extensions.contains(extension.toLowerCase())) {
			throw new PdfException(new StringBuffer("File extension is unknown: ").append(imageFile.getName()).toString()); //$NON-NLS-1$
		}
		
		InputStream buffer = null;	
		try{
			buffer = new BufferedInputStream(new FileInputStream(imageFile));		
			addImage(buffer, extension);
			buffer.close();
			// Nulling the stream after the explicit close keeps the finally block from closing it
			// a second time; if addImage throws, the finally block does the close.
			buffer = null;
		} finally {
			if (buffer != null) {
				buffer.close();
			}
		}
	}
	
	/**
	 * Dispatches by case-insensitive extension: JPEG variants, TIFF variants, PNG, and GIF at a
	 * fixed 72 dpi. An extension listed in ImageTypes but outside these branches reaches the final
	 * throw.
	 */
	public void addImage(InputStream imageStream, String fileExtension) throws IOException, PdfException {
		//validate the file extension first before doing anything 
		if (fileExtension == null || !ImageTypes.extensions.contains(fileExtension.toLowerCase())) {
			throw new PdfException(new StringBuffer("Unrecognized format name: ").append(fileExtension).toString()); //$NON-NLS-1$
		}
		
		if ("jpg".equalsIgnoreCase(fileExtension) || "jpe".equalsIgnoreCase(fileExtension) || "jpeg".equalsIgnoreCase(fileExtension)) { //$NON-NLS-1$ //$NON-NLS-2$
			addJpeg(imageStream);
		}else if ("tif".equalsIgnoreCase(fileExtension) || "tiff".equalsIgnoreCase(fileExtension)) { //$NON-NLS-1$ //$NON-NLS-2$
			addTiff(imageStream);
		}else if ("png".equalsIgnoreCase(fileExtension)){ //$NON-NLS-1$
			addPng(imageStream);
		}else if ("gif".equalsIgnoreCase(fileExtension)){ //$NON-NLS-1$
			addGif(imageStream, 72);
		}else{
			throw new PdfException(new StringBuffer("Unrecognized format name: ").append(fileExtension).toString()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Throws only when permissions exist and grant neither owner rights nor assembly.
	 * getPermissions here returns a new Permissions object for unencrypted documents, so their
	 * outcome depends on that object's defaults.
	 */
	private void checkAssemblePermission(PdfDocument source) throws PdfException{
		Permissions permission = source.getPermissions();
		if(permission != null){
			if(!permission.hasOwnerRights() && !permission.canAssemble())
				throw new PermissionException(Messages.bundle.get("Nopermissiontoassemblethedocument"));			
		}	
	}

	/**
	 * Appends a copy of one page from any document and returns it. At the license limit it returns
	 * null instead of throwing. Event 3 carries the new last index.
	 */
	public PdfPage importPage(PdfPage page) throws PdfException {
		checkAssemblePermission(this);
		checkAssemblePermission(page.getDocument());

        if (LicenseValidator.isCoreLimitSatisfied()) {
			if (pages.size() + 1 > LicenseValidator.getMaxPages()) {
				return null;
			}
		}

		mergeVersion(page.getDocument());
		
		Hashtable refs = new Hashtable();
		Hashtable sourceForms = collectPageRefs(this);
		Hashtable sourceAnnots = collectAnnotRefs(this);
		remapPageRefs(sourceForms, sourceAnnots, page, refs);

		PdfPage p = copyPage(page, -1, refs);		
		fireEvent(new DocumentEvent(this, 3, pages.size() - 1));
		
		return p;
	}

	/**
	 * An index of -1 appends the page. Any other index inserts it into both the vector and the
	 * page tree at that position, and Vector.insertElementAt throws for an index above the page
	 * count. The event reports the final index.
	 */
	void insertPageObject(PdfPage page, int pageIndex) throws PdfException {
		if (pageIndex == -1) {
			pages.add(page);
			PageTree.attach(writer, getPageTree(), page.pageDict, page.getRotation());
			pageIndex = getPageCount() - 1;
		} else {
			pages.insertElementAt(page, pageIndex);
			PageTree.attachAt(writer, getPageTree(), page.pageDict, pageIndex, page.getRotation());
		}

		fireEvent(new DocumentEvent(this, 3, pageIndex));		
	}
	
	/**
	 * Copies one page into this document at atIndex, with -1 meaning append. Annotations are first
	 * attached into the page dictionary so that its Annots array is current when references are
	 * remapped.
	 */
	private PdfPage copyPage(PdfPage page, int atIndex, Hashtable refs) throws PdfException {
		// Attach the page's annotations.
		page.attachAnnotations(getPageTree());

		// Resources are prepared on the page dictionary before references are remapped, as append2
		// does.
		PdfDictionary imported = (PdfDictionary)page.pageDict.getObject();
		Resources.prepare(imported);
		PdfObjectRef dictRef = page.pageDict.getRef();
		// A placeholder for the page itself is put into refs before remapping, so references
		// inside the page that point back to it, such as an annotation's page entry, resolve to
		// the imported page rather than to a second copy.
		if (dictRef != null) {
			refs.put(dictRef, new PdfPlaceholder(imported));
		}
		// Removing Parent before remapping keeps the source's page tree from being pulled into
		// this document.
		imported.remove("Parent"); //$NON-NLS-1$
		imported.remapRefs(refs);

		// The imported page is added to destRefs before collectWidgets adds the link and action
		// targets of its annotations.
		HashSet destRefs = new HashSet();
		destRefs.add(imported);

		// collectWidgets also strips each annotation's Parent entry; widgets stay attached to the
		// page and are grouped into a form field later.
		Vector widgets = collectWidgets(imported, destRefs);
		
		PdfPage copy = new PdfPage(this, imported);
		// Uses the same -1-or-index rule as insertPageObject, keeping the vector and the tree
		// aligned.
		if (atIndex == -1) {
			pages.add(copy);
			PageTree.attach(writer, getPageTree(), imported, page.getRotation());
		} else {
			pages.insertElementAt(copy, atIndex);
			PageTree.attachAt(writer, getPageTree(), imported, atIndex, page.getRotation());
		}

		// Once attached, the page has its own reference, which replaces the placeholder so later
		// merges map the source page to it.
		if (dictRef != null) {
			refs.put(dictRef, imported.getRef());
		}
		
		PdfDocument srcDoc = page.getDocument();
		
		// Widgets are imported only when the page has some and the source document has a form to
		// take defaults from.
		if (widgets != null && srcDoc.acroForm != null) {
			importWidgets(srcDoc.acroForm, imported, refs);
		}
		return copy;
	}
	
	/**
	 * Fills refs from this document's collected references using the page's resources; a page
	 * without resources leaves refs unchanged.
	 */
	private void remapPageRefs(Hashtable sourceForms, Hashtable sourceAnnots, PdfPage page, Hashtable refs) throws PdfException {
        Resources resources = page.getResourcesDict();
        if (resources == null) {
            return;
        }

        resources.collectRefsInto(sourceForms, refs);
		resources.applyRefsInto(sourceAnnots, refs);
	}
	
	/**
	 * Builds one table from the resource references of every page of the given document.
	 */
	private Hashtable collectPageRefs(PdfDocument source) throws PdfException {
		Hashtable refsDest = new Hashtable();
		
		for (int i = 0; i < source.pages.size(); ++i) {
			PdfPage srcPage = (PdfPage)source.pages.get(i);
			collectPageRef(srcPage, refsDest);
		}

		return refsDest;
	}
	
	private void collectPageRef(PdfPage srcPage, Hashtable refsDest) throws PdfException {
        if (srcPage.getResourcesDict() != null) {
            srcPage.getResourcesDict().collectRefs(refsDest);
        }
	}
	
	private Hashtable collectAnnotRefs(PdfDocument source) throws PdfException {
		Hashtable refsDest = new Hashtable();
		
		for (int i = 0; i < source.pages.size(); ++i) {
			PdfPage srcPage = (PdfPage)source.pages.get(i);
			collectAnnotRef(srcPage, refsDest);
		}

		return refsDest;
	}
	
	private void collectAnnotRef(PdfPage srcPage, Hashtable refsDest) throws PdfException {
	    if (srcPage.getResourcesDict() != null) {
	        srcPage.getResourcesDict().applyRefs(refsDest);
	    }
	}
	
	/**
	 * Returns the page's Widget annotations, or null when there are none. Every Annots entry is
	 * cast to a dictionary and loses its Parent. Link destinations and the targets of A and AA
	 * actions are gathered into destRefs.
	 */
	private Vector collectWidgets(PdfDictionary page, HashSet destRefs) throws PdfException {
		Vector widgets = null;
		PdfObject annots = page.get("Annots"); //$NON-NLS-1$
		// The instanceof test already excludes null, so only array-valued Annots are walked.
		if (annots != null && annots instanceof PdfArray) {
			PdfArray arr = (PdfArray)annots;
			for (int i = 0; i < arr.size(); ++i) {
				PdfDictionary annot = (PdfDictionary)arr.get(i);
				PdfName sub = (PdfName)annot.getDirect("Subtype"); //$NON-NLS-1$
				// Parent is removed from every annotation, widget or not.
				annot.remove("Parent"); //$NON-NLS-1$
				
				if (sub != null && sub.isName("Widget")) { //$NON-NLS-1$
					if (widgets == null) {
						widgets = new Vector();
					}
					widgets.add(annot);
				}
				
				// Link annotations contribute their Dest target as well as any action targets.
				if (sub != null && sub.isName("Link")) { //$NON-NLS-1$
					DocState.collectRefs(annot, "Dest", destRefs); //$NON-NLS-1$
				}
				
				// The AA keys E, X, D, U, Fo and Bl are read for each annotation that has an AA
				// dictionary.
				DocState.collectRefs(annot.getDirect("A"), destRefs); //$NON-NLS-1$
				
				PdfDictionary aa = (PdfDictionary)annot.get("AA"); //$NON-NLS-1$
				if (aa != null) {
					DocState.collectRefs(aa.get("E"), destRefs); //$NON-NLS-1$
					DocState.collectRefs(aa.get("X"), destRefs); //$NON-NLS-1$
					DocState.collectRefs(aa.get("D"), destRefs); //$NON-NLS-1$
					DocState.collectRefs(aa.get("U"), destRefs); //$NON-NLS-1$
					DocState.collectRefs(aa.get("Fo"), destRefs); //$NON-NLS-1$
					DocState.collectRefs(aa.get("Bl"), destRefs); //$NON-NLS-1$
				}
			}
		} else if (annots != null) {
			// An Annots entry that is not an array is dropped from the page.
			page.remove("Annots"); //$NON-NLS-1$
		}
		
		return widgets;
	}
	
	/**
	 * Groups the page's indirect Widget annotations under one new parent field in this document's
	 * form. Field names (T) and mapping names (TM) that clash with existing fields are renamed
	 * first. A missing form is created with the source's default appearance and resources.
	 */
	private void importWidgets(AcroForm form, PdfDictionary page, Hashtable refs) throws PdfException {
		Vector widgets = new Vector();
		PdfObject annots = page.get("Annots"); //$NON-NLS-1$
		if (annots != null && annots instanceof PdfArray) {
			HashSet names = null;
			HashSet altKeys = null;
			
			// The name sets stay null when this document has no form, and then makeUniqueField
			// leaves names unchanged.
			if (acroForm != null) {
				Vector formWidgets = acroForm.getLeafFields();
				names = new HashSet();
				altKeys = new HashSet();
				
				for (int i = 0; i < formWidgets.size(); ++i) {
					String name = ((FormField)formWidgets.get(i)).getName();
					if (name != null) {
						names.add(name);
					}
					String key = ((FormField)formWidgets.get(i)).getMappingName();
					if (key != null) {
						altKeys.add(key);
					}
				}
			}
			
			// Only Widget annotations with an indirect reference are taken; direct widget
			// dictionaries are skipped.
			PdfArray arr = (PdfArray)annots;
			for (int i = 0; i < arr.size(); ++i) {
				PdfDictionary annot = (PdfDictionary)arr.get(i);
				PdfName sub = (PdfName)annot.getDirect("Subtype"); //$NON-NLS-1$
				if (sub == null || !sub.isName("Widget")) { //$NON-NLS-1$
					continue;
				}
				
				if (annot.getRef() != null) {
					makeUniqueField(annot, "T", names); //$NON-NLS-1$
					makeUniqueField(annot, "TM", altKeys); //$NON-NLS-1$
					widgets.add(annot.getRef());
				}
			}
		}
		
		// Nothing is changed when the source form is null or no indirect widgets were found.
		if (form != null && widgets.size() > 0) {
			PdfArray fields;
			
			// For a new form, DA is copied as a string, and DR is copied with its references
			// remapped through refs and stored as an indirect object.
			if (acroForm == null) {
				acroForm = createAcroForm();
				PdfDictionary formDict = acroForm.getAcroForm();

				if (form.getDefaultAppearance() != null) {
					formDict.put("DA", new PdfString(form.getDefaultAppearance())); //$NON-NLS-1$
				}
				// getObject resolves DR to its dictionary before remapping, so the remapped copy
				// is the one stored under the new form.
				PdfDictionary dr = form.getDefaultResources();
				if (dr != null) {
					dr = (PdfDictionary)dr.getObject();
					dr.remapRefs(refs);
					formDict.putAsRef("DR", dr); //$NON-NLS-1$
				}
				
				fields = new PdfArray();
				formDict.put("Fields", fields); //$NON-NLS-1$
			} else {
				PdfDictionary formDict = acroForm.getAcroForm();
				PdfDictionary dr = acroForm.getDefaultResources();
				PdfDictionary srcdr = form.getDefaultResources();
				
				// For an existing form, the source DR is adopted when there is none here, and
				// otherwise merged with references mapped through refs.
				if (srcdr != null) {
					if (dr == null) {
						formDict.putAsRef("DR", srcdr); //$NON-NLS-1$
					} else {
						dr.mergeFrom(srcdr, refs);
					}
				}

				fields = (PdfArray)formDict.get("Fields"); //$NON-NLS-1$
				if (fields == null) {
					fields = new PdfArray();
					formDict.put("Fields", fields); //$NON-NLS-1$
				}
			}

			// The new parent field is stored indirectly and listed in Fields; the literal T value
			// becomes the parent part of each widget's full name.
			PdfDictionary field = new PdfDictionary();
			fields.add(writer.addObject(field));
			PdfArray kids = new PdfArray();
			field.put("Kids", kids); //$NON-NLS-1$
			field.put("T", new PdfString("form2[0]")); //$NON-NLS-1$ //$NON-NLS-2$

			for (int i = 0; i < widgets.size(); ++i) {
				kids.add((PdfObjectRef)widgets.get(i));
			}

			RenderContext context = new RenderContext(objectRegistry);
			acroForm.addField(field.getRef(), context, docState);
			return;
		}
	}

	/**
	 * Renames a clashing name by prefixing "n" and a counter. For example, "Name" becomes
	 * "n1Name", or "n2Name" if "n1Name" is also taken. A missing value or a null key set leaves
	 * the field as it is.
	 */
	private void makeUniqueField(PdfDictionary field, String fieldName, HashSet keys) throws PdfException {
		if (keys != null) {
			PdfString value = (PdfString)field.get(fieldName);
			String name = value == null ? null : value.getValue();
			
			if (name != null && keys.contains(name)) {
				int index = 1;
				String original = name;
				
				// The counter rises until the candidate is not in keys; the original name stays
				// the suffix of every candidate.
				do {
					name = new StringBuffer("n").append(index++).append(original).toString(); //$NON-NLS-1$
				} while (keys.contains(name));
				
				field.put(fieldName, new PdfString(name));
			}
		}
	}
	
	/**
	 * Raises this writer's version to the higher of the two. For example, 1.4 with a 1.6 source
	 * becomes 1.6, while 2.0 with a 1.7 source stays 2.0. Major and minor are always copied
	 * together.
	 */
	private void mergeVersion(PdfDocument source) {
		if (writer.getMajorVersion() < source.writer.getMajorVersion()) {
			writer.setMajorVersion(source.writer.getMajorVersion());
			writer.setMinorVersion(source.writer.getMinorVersion());
		} else if (writer.getMajorVersion() == source.writer.getMajorVersion() &&
				   writer.getMinorVersion() < source.writer.getMinorVersion()) {
			writer.setMajorVersion(source.writer.getMajorVersion());
			writer.setMinorVersion(source.writer.getMinorVersion());
		}
	}
	
	/**
	 * The stream is closed in the finally block, whether or not the TIFF import succeeds.
	 */
	public void addTiffFile(String fileName) throws PdfException, IOException
	{
		FileInputStream fis = new FileInputStream(fileName);
		try
		{
			addTiff(fis);
		}
		finally
		{
			fis.close();
		}
	}
	
	/**
	 * Uses the first ImageIO reader registered for the tiff suffix and appends one image page for
	 * each frame in the file, in frame order.
	 */
	public void addTiff(InputStream inputStream) throws PdfException, IOException {
		Iterator readers = ImageIO.getImageReadersBySuffix("tiff"); //$NON-NLS-1$

		ImageReader reader = null;

		if (readers.hasNext()) {
			reader = (ImageReader)readers.next();
		} else {
			throw new PdfException("no reader for for TIFF files.");
		}

		reader.setInput(ImageIO.createImageInputStream(inputStream));

		// Passing true lets the reader scan the whole stream to count frames.
		int imageCount = reader.getNumImages(true);

		ImageData imgDta;

		for (int i = 0; i < imageCount; i++) {
			 // The resolution of each frame comes from its own metadata, with element 0 for x and
			 // element 1 for y.
			 int[] dpi = ImageExporter.getDimensions(reader.getImageMetadata(i));
			 BufferedImage image = reader.read(i);
			 imgDta = new ImageData(image, dpi[0], dpi[1], 0, 0);
			 
			 insertPageObject(new ImagePage(this, imgDta), -1);
		}
	}
	
	/**
	 * A missing file gives a PdfException before any reading; ImageData.load then reads the image
	 * and its resolution.
	 */
	public void addImageFile(String fileName) throws PdfException, IOException
	{
		File f = new File(fileName);
		if(!f.exists())
		{
			throw new PdfException(new StringBuffer("File not found: ").append(fileName).toString()); //$NON-NLS-1$
		}

		ImageData imgDta = ImageData.load(f);
		insertPageObject(new ImagePage(this, imgDta), -1);
	}

	public void addJpeg(InputStream inputStream) throws PdfException, IOException {
		ImageData imgDta = ImageData.load(inputStream);
		insertPageObject(new ImagePage(this, imgDta), -1);
	}

	public void addScaledImageFile(String fileName, int scalePercent) throws PdfException, IOException
	{
		File f = new File(fileName);
		if(!f.exists())
		{
			throw new PdfException(new StringBuffer("File not found: ").append(fileName).toString()); //$NON-NLS-1$
		}

		ImageData imgDta = ImageData.load(f);
		// The same percentage is applied to both axes, so the aspect ratio is kept.
		imgDta.setSize(scalePercent, scalePercent);
		insertPageObject(new ImagePage(this, imgDta), -1);
	}
	
	/**
	 * The stream is closed in the finally block whether addPng succeeds or throws.
	 */
	public void addPngFile(String fileName) throws PdfException, IOException {
		File f = new File(fileName);
		if(!f.exists()) {
			throw new PdfException(new StringBuffer("File not found: ").append(fileName).toString()); //$NON-NLS-1$
		}
		
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(f);
			addPng(inputStream);
			
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Appends the first image of a PNG stream as a page. The resolution comes from the pHYs chunk
	 * when present and defaults to 72 by 72 otherwise.
	 */
	public void addPng(InputStream inputStream) throws PdfException, IOException {
		Iterator readers = ImageIO.getImageReadersBySuffix("png"); //$NON-NLS-1$
		ImageReader reader = null;

		if (readers.hasNext()) {
			reader = (ImageReader)readers.next();
		} else {
			throw new PdfException("no reader for for PNG files.");
		}
		
		reader.setInput(ImageIO.createImageInputStream(inputStream));
		double dpix = 72.0;
		double dpiy = 72.0;
		
		// The cast relies on the reader returning the JDK's internal PNGMetadata class, whose pHYs
		// fields are read directly.
		PNGMetadata metaData = (PNGMetadata) reader.getImageMetadata(0);
		if (metaData.pHYs_present) {
			// Converts pixels per metre to pixels per inch: 2835 divided by 100 gives 28.35 per
			// cm, and times 2.54 gives 72.009, which truncates to 72 below.
			if (metaData.pHYs_unitSpecifier == PNGMetadata.PHYS_UNIT_METER) {
				dpix = metaData.pHYs_pixelsPerUnitXAxis / 100.0 * 2.54;
				dpiy = metaData.pHYs_pixelsPerUnitYAxis / 100.0 * 2.54;
			} else {
				// With an unknown unit, the raw pixels-per-unit values are used as dpi unchanged.
				dpix = metaData.pHYs_pixelsPerUnitXAxis;
				dpiy = metaData.pHYs_pixelsPerUnitYAxis;
			}
		}
		
		BufferedImage image = reader.read(0);
		// The int casts truncate the resolution, for example 299.9 becomes 299.
		ImageData imgDta = new ImageData(image, (int)dpix, (int)dpiy, 0, 0);
		insertPageObject(new ImagePage(this, imgDta), -1);
	}
	
	public void addGifFile(String fileName, int resolution) throws PdfException, IOException
	{
		File f = new File(fileName);
		if(!f.exists()){
			throw new PdfException(new StringBuffer("File not found: ").append(f).toString()); //$NON-NLS-1$
		}
		
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(fileName);
			addGif(inputStream, resolution);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	
	/**
	 * Only the first frame of the GIF is read, and the caller's resolution is used for both axes.
	 */
	public void addGif(InputStream inputStream, int resolution) throws PdfException, IOException{
		Iterator readers = ImageIO.getImageReadersBySuffix("gif"); //$NON-NLS-1$
		
		ImageReader reader = null;

		if (readers.hasNext()) {
			reader = (ImageReader)readers.next();
		} else {
			throw new PdfException("no reader for for GIF files.");
		}
		
		reader.setInput(ImageIO.createImageInputStream(inputStream));
		BufferedImage image = reader.read(0);
				
		ImageData imgDta = new ImageData(image, resolution, resolution, 0, 0);
		insertPageObject(new ImagePage(this, imgDta), -1);
	}

	/**
	 * Moves a page within this document. toIndex is the position in the final order, because the
	 * page is removed before it is reinserted. Event 4 reports the removal and event 3 the
	 * insertion.
	 */
	public void movePage(int fromIndex, int toIndex) throws PdfException {
		if (fromIndex == toIndex) {
			return;
		}
		// Both indexes must lie in 0 to count-1; equal indexes already returned with no events.
		if (fromIndex < 0 || toIndex < 0 || fromIndex > getPageCount() - 1 || toIndex > getPageCount() - 1) {
			throw new PdfException(new StringBuffer("Invalid from / to index: ").append(fromIndex).append(" -> ").append(toIndex).toString());			 //$NON-NLS-1$ //$NON-NLS-2$
		}

		PdfPage page = getPage(fromIndex);

		// After removal the indexes shift. For example, with 5 pages, moving 1 to 3 inserts into
		// the 4 remaining pages at index 3, so the page ends at index 3.
		pages.remove(fromIndex);
		PageTree.detachPage(getPageTree(), fromIndex);
		
		fireEvent(new DocumentEvent(this, 4, fromIndex));
		
		pages.insertElementAt(page, toIndex);
		PageTree.attachAt(writer, getPageTree(), page.pageDict, toIndex, page.getRotation());
		
		// Outline destinations are updated with the same before and after indexes.
		if (outlines != null) {
			((OutlineTree)outlines).pageMoved(fromIndex, toIndex);
		}
		
		fireEvent(new DocumentEvent(this, 3, toIndex));
	}
	
	/**
	 * Copies a page from any document to atIndex, clamped to the range 0 to the page count. For
	 * example, -5 becomes 0, and 99 with 4 pages becomes 4, which appends. Returns null at the
	 * license limit.
	 */
	public PdfPage insertPage(PdfPage source, int atIndex) throws PdfException {
		checkAssemblePermission(this);
        checkAssemblePermission(source.getDocument());

        if (LicenseValidator.isCoreLimitSatisfied()) {
			if (pages.size() + 1 > LicenseValidator.getMaxPages()) {
				return null;
			}
		}
		
		atIndex = Math.max(0, Math.min(pages.size(), atIndex));
		mergeVersion(source.getDocument());
			
		Hashtable refs = new Hashtable();
		Hashtable sourceForms = collectPageRefs(this);
		Hashtable sourceAnnots = collectAnnotRefs(this);
		remapPageRefs(sourceForms, sourceAnnots, source, refs);

		PdfPage page = copyPage(source, atIndex, refs);
		// Outlines are told of the insertion so entries at or after atIndex can shift.
		if (outlines != null) {
			((OutlineTree)outlines).pageInserted(atIndex);
		}
		
		fireEvent(new DocumentEvent(this, 3, atIndex));
		
		return page;
	}
	
	/**
	 * Removes a page by 0-based index with the permission check and the outline and bookmark
	 * update.
	 */
	public void removePage(int pageIndex) throws PdfException {
		deletePage(pageIndex, true, true);
	}

	/**
	 * Removes the page from the vector first, where an invalid index throws before the tree
	 * changes, then detaches it at the same index.
	 */
	private void deletePage(int pageIndex, boolean updatebookmarks, boolean checkPermissions) throws PdfException {
		if(checkPermissions){
			Permissions perms = getPermissions();
			if(perms != null){
				if(!perms.hasOwnerRights() && !perms.canAssemble())
					throw new PermissionException(Messages.bundle.get("Nopermissiontoassemblethedocument"));			
			}
		}

		PdfDictionary pdict = ((PdfPage)pages.remove(pageIndex)).getPageDictionary();
		PageTree.detachPage(getPageTree(), pageIndex);
		// Only loadDocument's license trimming passes true here without a permission check;
		// removePage passes true for both flags.
		if(updatebookmarks)
		{
			// The page is unregistered from the document state before outlines see the removal.
			docState.unregisterPage(getCatalog(), pdict, getPageTree(), pageIndex);
			// Outlines receive the removed dictionary and a 1-based page number, pageIndex + 1.
			if (outlines != null) {
				((OutlineTree)outlines).pageRemoved(pdict, pageIndex + 1);
			}
			
			// The next full save compacts the file.
			dirty = true;
		}
		
		// Event 4 is fired whether or not bookmarks were updated.
		fireEvent(new DocumentEvent(this, 4, pageIndex));
	}
	
	/**
	 * Returns the catalog's Pages dictionary, creating an empty indirect one with Count 0 when the
	 * catalog has none, which is the case for a newly built document.
	 */
	private PdfDictionary getPageTree() throws PdfException {
		PdfDictionary catalog = getCatalog();
		
		PdfDictionary pages = (PdfDictionary) catalog.get("Pages"); //$NON-NLS-1$
		if (pages == null) {
			pages = new PdfDictionary();
			pages.put("Kids", new PdfArray()); //$NON-NLS-1$
			pages.put("Count", new PdfNumber(0)); //$NON-NLS-1$
			pages.put("Type", new PdfName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
			
			catalog.put("Pages", writer.addObject(pages));
		}
		
		return pages;
	}
	
	/**
	 * The path written into the FDF comes from PathUtil.resolve, using the target file and this
	 * document's source; any IOException, including the one from close, becomes a PdfException.
	 */
	public void exportFdf(String filePath) throws PdfException{
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			try {
				writeFdf(fos, PathUtil.resolve(new File(filePath), this.source));
			} finally {
				fos.close();
			}
		}catch (IOException e){
			throw new PdfException(new StringBuffer("Error writing to file ").append(e.getMessage()).toString()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Writes an FDF containing every page's annotations, the document's file name and, when
	 * available, both file IDs. Annotations are attached to their pages first so the exported
	 * state is current.
	 */
	public void writeFdf(OutputStream outputStream, String pdfPath) throws PdfException, IOException {
        // Attaching with a null page tree is done for every page before any export starts.
        for (int i = 0; i < getPageCount(); ++i) {
            PdfPage page = getPage(i);
            page.attachAnnotations((PdfDictionary)null);
        }

        FdfDocument fddFile = new FdfDocument();
        StreamWriter writer = new StreamWriter(outputStream);

		
		PdfArray annotsArray = new PdfArray();
		for (int i = 0; i < getPageCount(); ++i) {
			PdfPage page = getPage(i);
			page.exportAnnotations(fddFile, annotsArray, i);
		}
		
		PdfDictionary d = new PdfDictionary();
		d.put("Annots", annotsArray); //$NON-NLS-1$
		
		// F is written only when the source has a name; a non-empty pdfPath then replaces that
		// name.
		String name = source.getName();
		if (name != null) {
			if (!GeometryUtil.isEmpty(pdfPath)) {
				name = pdfPath;
			}

			d.put("F", new PdfString(name)); //$NON-NLS-1$
		}
		
		// The ID array is written only when F was written and both IDs can be read from the
		// trailer.
		if (name != null && getFirstId() != null && getSecondId() != null) {
			PdfArray ids = new PdfArray();
			ids.add(new PdfString(getFirstId()));
			ids.add(new PdfString(getSecondId()));
			d.put("ID", ids);
		}
		
		// The FDF dictionary is stored first so its reference can go into the catalog-like Root
		// dictionary built next.
		PdfObjectRef dRef = fddFile.addObject(d);		

		d = new PdfDictionary();
		d.put("FDF", dRef); //$NON-NLS-1$
		
		// The trailer's Root points at the dictionary whose FDF entry refers to the annotations
		// dictionary.
		dRef = fddFile.addObject(d);
		d = fddFile.getTrailer();
		d.put("Root", dRef); //$NON-NLS-1$
		
		fddFile.write(writer);
	}

	/**
	 * Uses the same path resolution and IOException wrapping as exportFdf, but writes XFDF.
	 */
	public void exportXfdf(String filePath) throws PdfException {
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			try {
				writeXfdf(fos, PathUtil.resolve(new File(filePath), this.source));
			} finally {
				fos.close();
			}
		}catch (IOException e){
			throw new PdfException(new StringBuffer("Error writing to file ").append(e.getMessage()).toString());						 //$NON-NLS-1$
		}
	}
	
	/**
	 * Reads annotations from an FDF stream into this document's pages. Each annotation's Page
	 * entry is 0-based, and entries that are missing or out of range are logged and skipped.
	 * Replies are linked to their parents only after all annotations exist, so a reply may come
	 * before its parent in the file.
	 */
	public void importFdf(InputStream inputStream) throws PdfException {
		Hashtable pageAnnots = new Hashtable(); 
		FdfDocument fdoc;		
		
		try {
			fdoc = new FdfDocument(inputStream);
			PdfDictionary trailer = fdoc.getTrailer();
			if(trailer == null)
			{
				throw new PdfException("Unable to parse document");			
			}
			PdfDictionary root = (PdfDictionary)trailer.get("Root"); //$NON-NLS-1$
			PdfDictionary fdf = (PdfDictionary) root.get("FDF"); //$NON-NLS-1$

			if (fdf == null){
				throw new PdfException("Invalid FDF File");				
			}
			
			// A document without pages imports nothing, but still fires event 5 with an empty
			// table.
			if (getPageCount() > 0){			
				Integer[] pageKeys = new Integer[getPageCount()];
				for(int x=0; x < getPageCount(); ++x)
					pageKeys[x] = new Integer(x);
				
				PdfArray annots = (PdfArray)fdf.get("Annots"); //$NON-NLS-1$
				if(annots != null){
					if(annots.size() > 0){
						RenderContext ctxt = new RenderContext();
						
						HashMap newAnnots = new HashMap();
						HashMap replyMap = new HashMap();

                        Annotation curr;
                        PdfDictionary annotDict;
                        int pageNum;
						for(int x=0; x < annots.size(); ++x){
							annotDict = (PdfDictionary)annots.get(x);
							// getDirect is used so an indirect Page value is resolved before the
							// null test.
							if(annotDict.getDirect("Page") == null){ //$NON-NLS-1$
								LicenseValidator.debugLog(new StringBuffer(
										"PDFDocument.ImportAnnotsFDF: Invalid page number for annot index ").append(x).toString()); //$NON-NLS-1$
								continue;
							}

							pageNum = ((PdfNumber)annotDict.getDirect("Page")).intValue(); //$NON-NLS-1$
							
							// Valid indexes run from 0 to count-1; page 3 of a 3-page document is
							// logged and skipped.
							if(pageNum >= 0 && pageNum < getPageCount() ){
								PdfPage p = getPage(pageNum);
								
								if(p != null) {
									curr = Annotation.create(annotDict, true, ctxt, docState, p.getMediaTop());
									if(curr != null){										
										// The NM name becomes the key that IRT values are matched
										// against when replies are linked below.
										if(annotDict.get("NM") != null) //$NON-NLS-1$
											newAnnots.put(((PdfString)annotDict.get("NM")).getValue(), curr); //$NON-NLS-1$
										
										if(curr.isReply()){
											replyMap.put(curr, ((PdfString)annotDict.get("IRT")).getValue()); //$NON-NLS-1$
										}

										p.insertAnnotation(curr, false);

										// pageKeys gives one Integer object per page index, used
										// as the key of the changes table sent with the event.
										Integer key = pageKeys[pageNum];										
										if(pageAnnots.containsKey(key))
											((Vector)pageAnnots.get(key)).add(curr);
										else{
											Vector coll = new Vector();
											coll.add(curr);
											pageAnnots.put(key, coll);
										}
									}else{
										LicenseValidator.debugLog(new StringBuffer(
											"PDFDocument.ImportAnnotsFDF: Null annot index ").append(x).toString()); //$NON-NLS-1$									
									}
								}
							}else{
								LicenseValidator.debugLog(new StringBuffer(
									"PDFDocument.ImportAnnotsFDF: Invalid page number for annot index ").append(x).toString()); //$NON-NLS-1$									
							}
						}

						// A reply whose IRT name matches no imported NM is logged and left
						// unlinked; replies to annotations that were already in the document are
						// not matched.
						Object[] keys = replyMap.keySet().toArray();
						Annotation child;
						Annotation parent;

						for(int x=0; x < keys.length; ++x){
							child = (Annotation)keys[x];
							parent = (Annotation)newAnnots.get(replyMap.get(child));

							if(parent != null){
								parent.addReply(child);
								child.setInReplyTo(parent, false);
							}else{
								LicenseValidator.debugLog("PDFDocument.ImportAnnotsFDF: Child's parent IRT annot is null"); //$NON-NLS-1$									
							}
						}
					}
				}
			}

		} catch (IOException e) {
			// Read errors become a PdfException with a fixed message.
			throw new PdfException("Error reading PDF document.");
		}

		// The table maps Integer page index to a Vector of added annotations, the same shape that
		// restoreAnnotations accepts.
		fireEvent(new DocumentEvent(this, 5, -1, pageAnnots));
	}

	public void importFdfFile(String filePath) throws PdfException
	{
		try
		{
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath));
			try {
				this.importFdf(bis);
			} finally {
				bis.close();
			}
		}catch (FileNotFoundException e){
			// A missing file gets its own message; other IOExceptions, including those from
			// closing, are reported as read errors.
			throw new PdfException(new StringBuffer("File not found: ").append(filePath).toString()); //$NON-NLS-1$
		}catch (IOException e){
			throw new PdfException(new StringBuffer("Error reading FDF file: ").append(filePath).toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Parses the file as XML and imports its annots children; XML errors keep their message, and
	 * I/O errors name the file.
	 */
	public void importXfdfFile(String xfdfFileName) throws PdfException
	{
		try
		{
			XmlElement xfdf;

			xfdf = new XmlElement();
			xfdf.read(new File(xfdfFileName));

			importAnnotNodes(xfdf);

		}catch (XmlException e){
			throw new PdfException(e.getMessage());
		}catch (IOException e){
			throw new PdfException(new StringBuffer("Error reading ").append(xfdfFileName).append("(").append(e.getMessage()).append(")").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Same as importXfdfFile, but reads the XML from a caller's stream, which is left open.
	 */
	public void importXfdf(InputStream xfdf) throws PdfException
	{
		try
		{
			XmlElement node = new XmlElement();
			node.read(xfdf);								
			importAnnotNodes(node);
		}catch (XmlException e){
			throw new PdfException(e.getMessage());
		}catch (IOException e){
			throw new PdfException(new StringBuffer("Error reading from input stream (").append(e.getMessage()).append(")").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}				
	}
	
	/**
	 * Creates an annotation for each child of the annots element on the page given by its 0-based
	 * page attribute. Replies are linked by matching the inreplyto attribute to the name attribute
	 * after all children are processed. Unresolved replies are dropped without a log entry.
	 */
	private void importAnnotNodes(XmlElement root) throws PdfException
	{
		Hashtable pageAnnots = new Hashtable(); 
		// Without an annots child, only the event with an empty table is fired.
		XmlElement annotsNode = root.getChild("annots"); //$NON-NLS-1$
		if(annotsNode != null) {
			Vector annots = annotsNode.getChildren();
			if(annots != null) {
				RenderContext ctxt = new RenderContext(getRegistry());
				
				// Unlike the FDF import, a document with no pages gives an empty key array here;
				// every page index then fails the range test below.
				Integer[] pageKeys = new Integer[getPageCount()];
				for(int x=0; x < getPageCount(); ++x)
					pageKeys[x] = new Integer(x);
				
				HashMap newAnnots = new HashMap();
				HashMap replyMap = new HashMap();
				Annotation rkid;
				Annotation rkidParent;
				PdfDictionary annotDict;
				XmlElement annotNode;
		        int pageIndex;
				
				for(int x=0; x < annots.size(); ++x){
					annotNode = (XmlElement)annots.get(x);

					// Children whose page attribute falls outside 0 to count-1 are skipped without
					// logging.
					pageIndex = GeometryUtil.toInt(annotNode.getAttribute("page")); //$NON-NLS-1$

					if(pageIndex >= 0 && pageIndex < getPageCount()){
						PdfPage p = getPage(pageIndex);				
						if(p == null) continue;
							
						// Annotation.createDict turns the XML element into a PDF annotation
						// dictionary, and Annotation.create then builds the object against the
						// page's media top.
						annotDict = Annotation.createDict(annotNode);

						if(annotDict != null){
							rkid = Annotation.create(annotDict, true, ctxt, docState, p.getMediaTop());
							
							if(rkid != null){
								// Every created annotation is stored under its name attribute;
								// only a non-empty inreplyto makes it a reply candidate.
								String replyTo = annotNode.getAttribute("inreplyto");
								newAnnots.put(annotNode.getAttribute("name"), rkid); //$NON-NLS-1$ //$NON-NLS-2$
								if(!GeometryUtil.isEmpty(replyTo))
									replyMap.put(rkid, replyTo);

								p.insertAnnotation(rkid, false);
								Integer key = pageKeys[pageIndex];								
								
								if(pageAnnots.containsKey(key))
									((Vector)pageAnnots.get(key)).add(rkid);
								else{
									Vector coll = new Vector();
									coll.add(rkid);
									pageAnnots.put(key, coll);
								}
							}else{
								LicenseValidator.debugLog("PDFDocument.importAnnotsXFDF: Null Annotation"); //$NON-NLS-1$
							}
						}else{
							LicenseValidator.debugLog("PDFDocument.importAnnotsXFDF: Couldn't create Annotation Dict"); //$NON-NLS-1$
						}
					}
				}
				
				Object[] keys = replyMap.keySet().toArray();
				
				for (int x=0; x < keys.length; ++x){
					rkid = (Annotation)keys[x];
					rkidParent = (Annotation)newAnnots.get(replyMap.get(rkid));
					
					if (rkidParent != null) {
						rkidParent.addReply(rkid);
						rkid.setInReplyTo(rkidParent, false);
					}
				}
			}
		}

		// Fired after every import, even an empty one, with the Integer-to-Vector table of added
		// annotations.
		fireEvent(new DocumentEvent(this, 5, -1, pageAnnots));
	}
		
	/**
	 * Writes an XFDF document with an f element for the file reference, an ids element when both
	 * IDs exist, and an annots element filled by each page. I/O errors become a PdfException.
	 */
	public void writeXfdf(OutputStream outputStream, String pdfPath) throws PdfException {		
		try {
			// Attach the annotations of every page.
			for (int i = 0; i < getPageCount(); ++i) {
				// Attaching with a null page tree brings each page's annotation dictionaries up to
				// date before they are serialised.
				PdfPage page = getPage(i);
				page.attachAnnotations((PdfDictionary)null);
			}

			XmlElement xfdf = new XmlElement("xfdf"); //$NON-NLS-1$
			// The namespace and the preserve setting are written as attributes on the root
			// element.
			xfdf.setAttribute("xmlns", "http://ns.adobe.com/xfdf/");
			xfdf.setAttribute("xml:space", "preserve"); //$NON-NLS-1$ //$NON-NLS-2$			

			String name = source.getName();

			// The f element is only written when the source has a name; an empty pdfPath falls
			// back to that name.
			if (name != null) {
				XmlElement f = new XmlElement("f"); //$NON-NLS-1$

				if (GeometryUtil.isEmpty(pdfPath)) {
					pdfPath = name;
				}

				f.setAttribute("href", pdfPath); //$NON-NLS-1$
				xfdf.addChild(f);
			}

			if (getFirstId() != null && getSecondId() != null) {
				XmlElement ids = new XmlElement("ids");
				// Each ID character is turned into one byte with ISO-8859-1 before
				// PdfString.encode, so the bytes of the trailer string are kept.
				ids.setAttribute("original", PdfString.encode(getFirstId().getBytes("ISO-8859-1"), false, true)); //$NON-NLS-1$
				ids.setAttribute("modified", PdfString.encode(getSecondId().getBytes("ISO-8859-1"), false, true)); //$NON-NLS-1$

				xfdf.addChild(ids);
			}

			XmlElement annots = new XmlElement("annots"); //$NON-NLS-1$
			xfdf.addChild(annots);

			// Each page writes its own annotations under the shared annots element, tagged with
			// its 0-based index.
			for (int i = 0; i < getPageCount(); ++i) {
				PdfPage page = getPage(i);
				page.applyAnnotationState(annots, new Integer(i));
			}

			xfdf.write(outputStream);
		} catch (IOException e) {
			throw new PdfException(new StringBuffer("Error writing to outputstream (").append(e.getMessage()).append(")").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Appends a blank page of the given size and fires event 3 through insertPageObject.
	 */
	public PdfPage addPage(double width, double height) throws PdfException{
		PdfPage page = new PdfPage(this, width, height);
		insertPageObject(page, -1);
		return page;
	}
	
	/**
	 * Uses insertPageObject's index rule: -1 appends, and any other index must be in 0 to page
	 * count.
	 */
	public PdfPage insertPage(double width, double height, int pageIndex) throws PdfException{
		PdfPage page = new PdfPage(this, width, height);
		insertPageObject(page, pageIndex);
		return page;
	}
	
	/**
	 * The file stream is closed even if saving fails.
	 */
	public void saveDocument(String fileName) throws IOException, PdfException {
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(fileName);
			saveDocument(outputStream);
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}
	
	/**
	 * The dpi is truncated to an int, so 150.7 exports at 150.
	 */
	public void saveAsImage(OutputStream outputStream, double dpi, String format) throws PdfException, IOException {
		ImageExporter.export(outputStream, this, new ImageExportOptions((int)dpi, format));
	}
	
	public void saveAsImage(OutputStream outputStream, ImageExportOptions options) throws PdfException, IOException {
		ImageExporter.export(outputStream, this, options);
	}
	
	/**
	 * Attaches every page's annotations to the page tree, lets the form prepare itself, adds a
	 * pending signature, then chooses the kind of save. An incremental save keeps existing
	 * signatures or usage rights valid. A full save may first compact the file after page or
	 * security removal.
	 */
	public void saveDocument(OutputStream outputStream) throws IOException, PdfException {
		for (int i = 0; i < pages.size(); ++i) {
			((PdfPage)pages.elementAt(i)).attachAnnotations(getPageTree());
		}
		
		// Signed or usage-rights documents must be saved incrementally.
		boolean incremental = false;
		// Signature handling needs a form; setSignatureHandler creates one when missing, so a
		// pending handler always reaches this block.
		if (acroForm != null) {
			acroForm.prepareForSave();
			// Any field that is already signed forces an incremental save.
			Vector fields = acroForm.getSignatureFields();
			if (fields != null) {
				for (int i = 0; i < fields.size(); ++i) {
					if (((SignatureField)fields.get(i)).isSigned()) {
						incremental = true;
						break;
					}
				}
			}
			
			// A pending signature adds a signature dictionary and an optional reference
			// dictionary, gives both references to the handler and hands the signature dictionary
			// to the writer before the incremental save.
			if (signatureHandler != null) {
				SignatureDictionary sigDict = new SignatureDictionary(signatureOptions);
				PdfObjectRef sigRef = writer.addObject(sigDict);
				PdfDictionary referenceDict = sigDict.buildReference(this, signatureHandler, signatureOptions.getSignatureInfo(), null);
				PdfObjectRef referenceRef = null;
				if (referenceDict != null) {
					referenceRef = writer.addObject(referenceDict);
				}
				signatureHandler.setReferences(sigRef, referenceRef);
				writer.setSignatureDictionary(sigDict);
				incremental = true;
			}
		}
		
		// Without signatures, a Perms dictionary with a UR or UR3 entry also forces an incremental
		// save.
		if (!incremental) {
			PdfObject perms = getCatalog().get("Perms"); //$NON-NLS-1$
			if (perms != null && perms instanceof PdfDictionary) {
				PdfDictionary permsDict = (PdfDictionary)perms;
				incremental = permsDict.get("UR") != null || permsDict.get("UR3") != null; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		if (incremental) {
			writer.saveIncremental(outputStream);
		} else {
			// Compaction runs only on a full save and clears the flag, so a later save does not
			// compact again unless more pages or security are removed.
			if (dirty) {
				writer.compact();
				dirty = false;
			}
			writer.save(outputStream);
		}
		
		// Reached only when the save returns normally; the pending signature is then used up.
		signatureOptions = null;
		signatureHandler = null;
	}
	
	/**
	 * True only when a form exists and at least one of its signature fields is signed.
	 */
	private boolean hasSignatures() {
		if (acroForm != null) {
			Vector fields = acroForm.getSignatureFields();
			if (fields != null) {
				for (int i = 0; i < fields.size(); ++i) {
					if (((SignatureField)fields.get(i)).isSigned()) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Returns whatever LicenseValidator.checkKey reports for the key.
	 */
	public static boolean setKey(String key) {
		return LicenseValidator.checkKey(key, (byte)18);
	}
	
	/**
	 * Builds a new empty document and lets TextBuilder lay out the text with the given page
	 * format.
	 */
	public static PdfDocument createFromText(String text, PageFormat format) throws PdfException, IOException, BadLocationException {
		PdfDocument doc = new PdfDocument();
		new TextBuilder(doc, text, format).build();
		return doc;
	}
	
	/**
	 * Stores the image once per Image object and returns the cached reference afterwards. A later
	 * call with the same image returns the first reference whatever ImageParams it passes.
	 */
	PdfObjectRef getImageRef(Image image, ImageParams ip) throws PdfException {
		PdfObjectRef ref = (PdfObjectRef)imageCache.get(image);
		if (ref == null) {
			ImageData imgDta = new ImageData(image, ip);
			ref = writer.addObject(imgDta);
			imageCache.put(image, ref);
		}
		
		return ref;
	}

	/**
	 * Resolves a font reference in three steps: the cache by font name, then a standard Type1 font
	 * when FontNames maps the font to a PostScript name, then, if embed is true, a TrueType
	 * dictionary with measured widths. Non-standard fonts give null when embed is false.
	 */
	PdfObjectRef getFontRef(Font font, boolean embed) {
		PdfObjectRef ref = (PdfObjectRef)fontCache.get(font.getFontName());
		if (ref != null) {
			return ref;
		}

		// When this lookup succeeds, the new dictionary is cached under the font name, not under
		// psFont.
		String psFont = FontNames.resolve(font);
		if (psFont != null) {			
			ref = (PdfObjectRef)fontCache.get(psFont);
			if (ref != null) {
				return ref;
			}
			
			PdfDictionary dict = new PdfDictionary();
			dict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			dict.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			dict.put("Name", new PdfName(psFont)); //$NON-NLS-1$
			dict.put("BaseFont", new PdfName(psFont)); //$NON-NLS-1$
			// Symbol and ZapfDingbats get no Encoding entry; every other standard font uses
			// WinAnsiEncoding.
			if (!"ZapfDingbats".equalsIgnoreCase(font.getName()) && !"Symbol".equalsIgnoreCase(font.getName())) { //$NON-NLS-1$ //$NON-NLS-2$
				dict.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			ref = writer.addObject(dict);
			fontCache.put(font.getFontName(), ref);
			return ref;
		}
		
		// A font that is neither cached nor standard needs embed true to get a dictionary.
		if (!embed) {
			return null;
		}

		PdfArray pdfArr = new PdfArray();
		// Metrics are taken at 1000 points so that character widths come out in thousandths of the
		// font size, as the PDF Widths array expects; codes 0 to 255 match FirstChar 0 and
		// LastChar 255.
		FontMetrics fm = (new JButton()).getFontMetrics(font.deriveFont(1000f));
		
		int maxWidth = 0;
		for (int i=0; i < 256; ++i) {
			pdfArr.add(new PdfNumber(fm.charWidth((char)i)));
			maxWidth = Math.max(maxWidth, fm.charWidth((char)i));
		}
		
		PdfObjectRef wref = writer.addObject(pdfArr);
		
		PdfDictionary fontDesc = new PdfDictionary();
		fontDesc.put("Type", new PdfName("FontDescriptor")); //$NON-NLS-1$ //$NON-NLS-2$
		fontDesc.put("Ascent", new PdfNumber(fm.getAscent())); //$NON-NLS-1$
		fontDesc.put("CapHeight", new PdfNumber(fm.getAscent())); //$NON-NLS-1$
		fontDesc.put("Descent", new PdfNumber(-fm.getDescent())); //$NON-NLS-1$
		fontDesc.put("Flags", new PdfNumber(4)); //$NON-NLS-1$
		// The bounding box runs from 0 to the widest character, and from minus the descent to the
		// ascent, all at 1000 points.
		fontDesc.put("FontBBox", BoxUtil.create(0.0, -fm.getDescent(), maxWidth, fm.getAscent())); //$NON-NLS-1$
		fontDesc.put("FontName", new PdfName(font.getPSName())); //$NON-NLS-1$
		fontDesc.put("ItalicAngle", new PdfNumber(0)); //$NON-NLS-1$
		fontDesc.put("StemV", new PdfNumber(1)); //$NON-NLS-1$
		PdfObjectRef descRef = writer.addObject(fontDesc);
		
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName("TrueType")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Name", new PdfName(font.getPSName())); //$NON-NLS-1$
		dict.put("BaseFont", new PdfName(font.getPSName())); //$NON-NLS-1$
		dict.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Widths", wref); //$NON-NLS-1$
		dict.put("FontDescriptor", descRef); //$NON-NLS-1$
		dict.put("FirstChar", new PdfNumber(0)); //$NON-NLS-1$
		dict.put("LastChar", new PdfNumber(255)); //$NON-NLS-1$
		ref = writer.addObject(dict);
		
		fontCache.put(font.getFontName(), ref);		
		return ref;
	}

	/**
	 * Returns the graphics-state reference for an alpha pair and name, reusing an equal cached
	 * StampKey when one exists.
	 */
	PdfObjectRef getStampRef(double fillAlpha, double strokeAlpha, String name) throws PdfException {
		StampKey key = null;

		// The constructor takes stroke alpha before fill alpha, the reverse of this method's
		// parameter order.
		StampKey stamp = new StampKey(strokeAlpha, fillAlpha, name);

		if (stampCache != null) {
			// Attempt to find an existing key for these stamp
			for (int i=0; i < stampCache.size(); ++i) {
				StampKey cached = (StampKey)stampCache.get(i);
				if (cached.equals(stamp)) {
					key = cached;
					break;
				}
			}
		} else {
			stampCache = new Vector();
		}
		
		if (key == null) {
			stampCache.add(stamp);
			key = stamp;
		}
		
		// A key without a reference is added to the writer here.
		return key.getRef() != null ? key.getRef() : writer.addObject(key);
	}
	
	public static String getProductName(){
		if (LicenseValidator.isCoreLimitSatisfied()) {
			return DEMO_VERSION;
		}

		return VERSION;
	}
	
	/**
	 * Pages are 0-based here; an out-of-range index throws from Vector.get.
	 */
	public PdfPage getPage(int index) {
		return (PdfPage)pages.get(index);
	}
	
	public Pageable getPageable(PrinterJob job) {
		return super.getPageable(job);
	}
	
	public int getPageCount() {
		return pages.size();
	}

	public Page getPageItem(int index) {
		return (Page)pages.get(index);
	}
	
	/**
	 * Returns null for stream, URL and empty sources.
	 */
	public File getSourceFile() {
		if (source instanceof FileSource) {
			return ((FileSource)source).getFile();
		}
		
		return null;
	}

	public String getSourceName() {
		return source.getName();
	}

	public String getFirstId() {
		try {
			PdfObject id = trailer.get("ID"); //$NON-NLS-1$
	
			// Both ID getters return null when the ID is missing, malformed or unreadable, so
			// exports leave the IDs out.
			if (id == null || !(id instanceof PdfArray)) {
				return null;
			}
	
			PdfArray idarray = (PdfArray)id;
			// Only a PdfString first element counts; any other element type gives null.
			if (idarray.size() > 0 && idarray.get(0) != null && idarray.get(0) instanceof PdfString) {
				return ((PdfString)idarray.get(0)).getValue();
			} else {
				return null;
			}
		} catch (PdfException ee) {
			return null;
		}
	}

	/**
	 * Same rules as getFirstId, applied to the second element of the ID array.
	 */
	public String getSecondId() {
		try {
			PdfObject id = trailer.get("ID"); //$NON-NLS-1$
	
			if (id == null || !(id instanceof PdfArray)) {
				return null;
			}
	
			PdfArray idarray = (PdfArray)id;
			if (idarray.size() > 1 && idarray.get(1) != null && idarray.get(1) instanceof PdfString) {
				return ((PdfString)idarray.get(1)).getValue();
			} else {
				return null;
			}
		} catch (PdfException ee) {
			return null;
		}
	}

	/**
	 * Creates a new Optional Content Group with the specified name and visibility state.
	 * 
	 * @param name
	 * @param state
	 */
	public OptionalGroup addOptionalContentGroup(String name, int state) throws PdfException {
		// Adds an optional content group with the given name. It is registered in the object
		// registry, listed in OCGs and in the default configuration's Order, and placed in its OFF
		// array when state is 0 or its ON array for any other value. Event 2 is fired.
		PdfDictionary catalog = (PdfDictionary)trailer.get("Root"); //$NON-NLS-1$
		
		PdfDictionary ocprop = (PdfDictionary)catalog.get("OCProperties"); //$NON-NLS-1$
		// When OCProperties is missing, it is created as an indirect object with an empty OCGs
		// array and a default configuration dictionary D.
		if (ocprop == null) {
			// No open content groups, lets create all the required entries.
			ocprop = new PdfDictionary();
			catalog.put("OCProperties", writer.addObject(ocprop)); //$NON-NLS-1$
			
			PdfArray ocgs = new PdfArray();
			ocprop.put("OCGs", ocgs); //$NON-NLS-1$
			
			PdfDictionary dd = new PdfDictionary();
			dd.put("Name", new PdfString("Default Config")); //$NON-NLS-1$ //$NON-NLS-2$
			dd.put("Creator", new PdfString("Acme Software - jPDFProcess")); //$NON-NLS-1$ //$NON-NLS-2$
			ocprop.put("D", dd); //$NON-NLS-1$
		}
		
		PdfDictionary ocgDict = new PdfDictionary();
		ocgDict.put("Name", new PdfString(name)); //$NON-NLS-1$
		ocgDict.put("Type", new PdfName("OCG")); //$NON-NLS-1$ //$NON-NLS-2$
		
		PdfObjectRef ref = writer.addObject(ocgDict);
		
		OptionalContentGroup ocg = new OptionalContentGroup(ref, name, state);
		// Registering the dictionary lets getObjectCount and getResource find the new group.
		objectRegistry.register(ocgDict, ocg);
		
		PdfArray ocgs = (PdfArray)ocprop.get("OCGs"); //$NON-NLS-1$
		ocgs.add(ocg.getRef());

		PdfDictionary dd = (PdfDictionary)ocprop.get("D"); //$NON-NLS-1$
		// Order and the ON or OFF arrays are created in D on first use.
		PdfArray order = (PdfArray)dd.get("Order"); //$NON-NLS-1$
		if (order == null) {
			// Simple ordering in the same order they're added.
			order = new PdfArray();
			dd.put("Order", order); //$NON-NLS-1$
		}
		
		order.add(ocg.getRef());
		
		String key = "ON"; //$NON-NLS-1$
		if (state == 0) {
			key = "OFF";	 //$NON-NLS-1$
		}
		
		PdfArray onOff = (PdfArray)dd.get(key);
		if (onOff == null) {
			onOff = new PdfArray();
			dd.put(key, onOff);
		}

		onOff.add(ocg.getRef());
		fireEvent(new DocumentEvent(this, 2, -1));
		return ocg;
	}
	
	/**
	 * Both elements of the returned array are the same PdfString instance, built from one
	 * generated ID.
	 */
	private PdfArray createFileIds() {
		PdfString string = new PdfString(GeometryUtil.generateId(), 1);

		PdfArray arr = new PdfArray();
		arr.add(string);
		arr.add(string);

		return arr;
	}

	public void setPrintOptions(PrintOptions printOptions) {
		super.setPrintOptions(printOptions);
	}
	
	/**
	 * Encrypts the document with new passwords and permissions. The first file ID is used as key
	 * material, and event 7 reports the change.
	 */
	public void setSecurity(String userPassword, String ownerPassword, Permissions permissions, String cryptFilter, int keyLength) throws PdfException {
		Decryptor decrypter = writer.getDecrypter();
	    // An already encrypted document must have been opened with the owner password.
	    if (decrypter != null && !decrypter.isOwnerAuthenticated()) {
	        throw new PdfException("Invalid password"); //$NON-NLS-1$
	    }

	    // Signed documents are refused, since re-encrypting would change the bytes the signatures
	    // cover.
	    if (hasSignatures()) {
	    	throw new PdfException("Cannot change security because the document is signed."); //$NON-NLS-1$
	    }

	    // Documents without an ID get a fresh pair in the trailer before encryption.
	    PdfArray id = (PdfArray)trailer.get("ID"); //$NON-NLS-1$
	    if (id == null) {
	        id = createFileIds();
	        trailer.put("ID", id); //$NON-NLS-1$
	    }
	    
	    PdfString firstId = (PdfString)id.get(0);
	    // An indirect ID is replaced by a direct two-element array: the first ID, plus the
	    // existing second ID when it is a string or a copy built from the first ID's bytes
	    // otherwise.
	    if ((trailer.getDirect("ID") instanceof PdfObjectRef)) { //$NON-NLS-1$
	    	PdfArray directIds = new PdfArray();
	    	directIds.add(firstId);
	    	
	    	PdfString secondId = new PdfString(firstId.getBytes(), 1);
	    	if (id.size() > 1 && id.get(1) instanceof PdfString) {
	    		secondId = (PdfString)id.get(1);
	    		secondId.setStringType(1);
	    	}
	    	directIds.add(secondId);
	    	trailer.put("ID", directIds); //$NON-NLS-1$
	    }

	    // The null check comes after the ID changes, so a null argument can still leave a new ID
	    // in the trailer.
	    if (permissions == null) {
	    	throw new PdfException("Null permissions object is invalid"); //$NON-NLS-1$
	    }
	    
	    // The first ID's bytes feed the writer's encryption, together with the passwords,
	    // permissions, key length and crypt filter.
	    writer.encrypt(userPassword, ownerPassword, permissions, firstId.getBytes(), keyLength, cryptFilter);
		fireEvent(new DocumentEvent(this, 7, 0));
	}

	/**
	 * Does nothing for an unencrypted document. Otherwise the password is authenticated, signed
	 * documents are refused and the security is cleared.
	 */
	public void removeSecurity(String password) throws PdfException {
		Decryptor decrypter = writer.getDecrypter();
		if (decrypter != null) {
			decrypter.authenticate(password);

			if (hasSignatures()) {
				throw new PdfException("Cannot clear security because the document is signed."); //$NON-NLS-1$
			}
			
			writer.clearSecurity();
			// Marking the document dirty makes the next full save compact the file.
			dirty = true;
			
			fireEvent(new DocumentEvent(this, 7, 0));
		}
	}
	
	/**
	 * Returns false for unencrypted documents and when the decrypter lookup throws.
	 */
	public boolean hasOwnerAccess()
	{
		try{
			Decryptor decrypter = writer.getDecrypter();
		    if (decrypter != null)
		    {
		        return decrypter.isOwnerAuthenticated();
		    }		    
		}catch (PdfException e){}
		
		return false;
	}	

	public boolean isEncrypted() {
		if (writer.getDecrypter() != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns 0 for unencrypted documents and when the lookup throws; otherwise returns the
	 * decrypter's level.
	 */
	public int getEncryptionLevel() {
		try {
			Decryptor decrypter = writer.getDecrypter();
		    if (decrypter == null) {
		        return 0;
		    }

		    return decrypter.getEncryptionLevel();
		} catch (PdfException e) {
		}
		
		return 0;
	}

	public String getSecurityFilterName() {
        Decryptor dec = writer.getDecrypter();
        if (dec != null) {
            return dec.getEncryptionParams().getFilterName();
        }
        
        return null;
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		return super.print(graphics, pageFormat, pageIndex);
	}

	public void print(PrintOptions printOptions) throws PermissionException, PrinterException {
		super.print(printOptions);
	}

	public void print(String printerName, PrintOptions printOptions) throws PermissionException, PrinterException {
		super.print(printerName, printOptions, null);
	}

	public void print(String printerName, PrintOptions printOptions, PrintRequestAttributeSet printAttributes) throws PermissionException, PrinterException {
		super.print(printerName, printOptions, printAttributes);
	}

	/**
	 * Returns false for an unencrypted document or when the lookup throws; otherwise returns the
	 * decrypter's answer.
	 */
	public boolean canAssemble() {
		try {
			Decryptor decrypter = writer.getDecrypter();
	        if (decrypter == null) {
	            return false;
	        }

	        return decrypter.canAssemble();
		} catch (PdfException ee) {
		}
		
		return false;
	}

	/**
	 * Never returns null: unencrypted documents, and failed lookups, get a new Permissions object.
	 */
	public final Permissions getPermissions() {
		try {
			Decryptor decrypter = writer.getDecrypter();
			if (decrypter != null) {
				return decrypter.getPermissions();
			}
		}  catch (PdfException ee) {
		}

		return new Permissions();
	}	
	
	public PrintOptions getPrintOptions() {
		return super.getPrintOptions();
	}
	
	/**
	 * The catalog is always read from the trailer's Root entry, so changes to the trailer are seen
	 * at once.
	 */
	protected PdfDictionary getCatalog() throws PdfException {
		return (PdfDictionary)trailer.get("Root"); //$NON-NLS-1$		
	}

	protected DocState getDocState() {
		return docState;
	}
	
	/**
	 * Event 14 carries the added file; when the manager returns null, nothing is fired and the
	 * method returns false.
	 */
	public boolean addEmbeddedFile(File file) throws IOException, PdfException {
		PdfDictionary catalog = (PdfDictionary)trailer.get("Root"); //$NON-NLS-1$		
		EmbeddedFile ef = embeddedFiles.addFile(writer, file, catalog);
		if (ef != null) {
			fireEvent(new DocumentEvent(this, 14, -1, ef));
			return true;
		}
		
		return false;
	}

	public Vector getEmbeddedFiles() {
		if (embeddedFiles != null) {
			return embeddedFiles.getFiles();
		}

		return null;
	}
	
	public boolean removeEmbeddedFile(EmbeddedFile file) throws IOException, PdfException {
		PdfDictionary catalog = (PdfDictionary)trailer.get("Root"); //$NON-NLS-1$		

		boolean removed = embeddedFiles.removeFile(file, catalog);
		if (removed) {
			fireEvent(new DocumentEvent(this, 15, -1, file));
		}

		return removed;
	}

	public String getDocumentText() throws PdfException {
		return super.getDocumentText();
	}
	
	public String getPageText(int pageNumber) throws PdfException {
		return super.getPageText(pageNumber);
	}

	/**
	 * Collects annotations from every page; getPageAnnotations takes 1-based numbers, hence i + 1.
	 */
	public Vector getAnnotations() throws PdfException {
		Vector ann = new Vector();
		for (int i = 0; i < getPageCount(); ++i) {
			ann.addAll(getPageAnnotations(i + 1));
		}
		
		return ann;
	}

	public Vector getPageAnnotations(int pageNumber) throws PdfException {
		return super.getPageAnnotations(pageNumber);
	}
	
	public Outlines getOutlines() {
		return super.getOutlines();
	}
	
	// OPTIONAL CONTENT GROUP METHODS
	/**
	 * Returns the number of objects in the object registry.
	 */
	public int getObjectCount() {
		// Counts the registered optional content groups, including those added by
		// addOptionalContentGroup.
		return objectRegistry.getCount();
	}

	/**
	 * Returns the registered object at the given index.  The index must be between 0 and getObjectCount.
	 * @param i
	 */
	public OptionalGroup getResource(int i) {
		// Valid indexes run from 0 to getObjectCount() - 1.
		return objectRegistry.getGroup(i);
	}

	protected ObjectRegistry getRegistry() {
		return objectRegistry;
	}
	
	public void addListener(DocumentListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DocumentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners run on the caller's thread in registration order. The event's type number and
	 * index describe the change: 3 for page added, 4 for page removed, 5 for annotations, 7 for
	 * security, 11 for outlines, 14 and 15 for embedded files, 2 for optional content.
	 */
	void fireEvent(DocumentEvent event) {
		for (int i = 0; i < listeners.size(); ++i) {
			((DocumentListener)listeners.get(i)).onEvent(event);
		}
	}

	/**
	 * 
	 * @return the document information created or loaded from the source file
	 */
	public PdfInfo getInfo() {
		return info;
	}

	/**
	 * Passing null or this document's own info object leaves everything unchanged.
	 */
	public void setInfo(PdfInfo info) throws PdfException
	{
		// Every entry is taken over, so one the given info lacks is removed here.
		if (info != null && info != this.info) {
			this.info.setTitle(info.getTitle());
			this.info.setAuthor(info.getAuthor());
			this.info.setSubject(info.getSubject());
			this.info.setKeywords(info.getKeywords());
			this.info.setCreator(info.getCreator());
			this.info.setProducer(info.getProducer());
			this.info.setCreationDate(info.getCreationDate());
			this.info.setModDate(info.getModDate());
		}
	}
	
	AcroForm getAcroFormImpl() {
		return acroForm;
	}
	
	public PdfForm getAcroForm() {
		return acroForm;
	}
	
	/**
	 * Requires owner rights or modify permission, then removes every annotation that is not a form
	 * widget on each page.
	 */
	public void clearPageMarks() throws PdfException {
	    Permissions perms = getPermissions();
	    if(perms != null) {
	        if(!perms.hasOwnerRights() && !perms.canModify()) 
	            throw new PermissionException(Messages.bundle.get("Nopermissiontochangethisdocument"));
	    }

	    for (int i = 0; i < getPageCount(); ++i) {
		    PdfPage page = getPage(i);		
		    page.removeNonFormAnnotations();
	    }
	}	

	public void setAnnotationsHidden(boolean bHidden) throws PdfException
	{
		Permissions perms = getPermissions();
		if(perms != null){
			if(!perms.hasOwnerRights() && !perms.canModify())
				throw new PermissionException(Messages.bundle.get("Nopermissiontochangethisdocument"));			
		}
		
		for (int i = 0; i < getPageCount(); ++i) {
			PdfPage page = getPage(i);		
			page.redrawAnnotations(bHidden);
		}		
	}
	
	/**	 
	 * Applies the hidden and non-printing flags to the annotations of every page
	 * and removes the form from the document.
	 * 
	 * @param bhidden hidden flag
	 * @param bnoPrint non-printing flag
	 * 
	 * this function produces a PermissionException if this document doesn't allow
	 * changes
	 *
	 */
	public void setAnnotationFlags(boolean bhidden, boolean bnoPrint) throws PdfException
	{
		// After each page flattens its annotations with the two flags, the AcroForm entry and form
		// data are removed from the catalog, the acroForm field is cleared and the next full save
		// compacts the file.
		Permissions perms = getPermissions();
		if(perms != null){
			if(!perms.hasOwnerRights() && !perms.canModify())
				throw new PermissionException(Messages.bundle.get("Nopermissiontochangethisdocument"));			
		}

		for (int i = 0; i < getPageCount(); ++i) {
			PdfPage page = getPage(i);		
			page.flattenAnnotations(bhidden, bnoPrint);
		}
		
		// The catalog is only changed when it has an AcroForm entry; the field is cleared either
		// way.
		PdfDictionary catalog = (PdfDictionary)trailer.get("Root"); //$NON-NLS-1$
		if (catalog != null && catalog.get("AcroForm") != null) {
			catalog.remove("AcroForm");
			dirty = true;
			DocUtil.clearForm(catalog);
		}
		
		acroForm = null;
	}
	
	/**
	 * Replaces any existing outline tree with a new empty one whose Count is 0, and stores it
	 * indirectly as the catalog's Outlines.
	 */
	public Outlines createOutlines() throws PdfException {
		PdfDictionary outlines = new PdfDictionary();
		outlines.put("Type", new PdfName("Outlines")); //$NON-NLS-1$ //$NON-NLS-2$
		outlines.put("Count", new PdfNumber(0)); //$NON-NLS-1$

		PdfDictionary catalog = (PdfDictionary)trailer.get("Root"); //$NON-NLS-1$
		// The tree is built before its dictionary is added to the writer, so the catalog entry
		// refers to the same dictionary the tree edits.
		this.outlines = new OutlineTree(null, outlines, catalog, this, docState, objectRegistry, true);
		
		catalog.put("Outlines", writer.addObject(outlines));
		return this.outlines;
	}

	int indexOfPage(PdfPage page) {
		return pages.indexOf(page);
	}

	/**
	 * A direct AcroForm dictionary is converted into an indirect object in the catalog, so callers
	 * always get a reference or null.
	 */
	PdfObjectRef getAcroFormRef() throws PdfException {
		PdfObject obj = getCatalog().get("AcroForm");//$NON-NLS-1$ 
		if (obj == null) {
			return null;
		} else if (!(obj instanceof PdfObjectRef)) {
			// putAsRef both stores the object and returns its new reference.
			return getCatalog().putAsRef("AcroForm", obj);//$NON-NLS-1$ 
		}

		return (PdfObjectRef)obj;
	}

	/**
	 * Creates an empty form, stores it indirectly as the catalog's AcroForm and makes it the
	 * current form, replacing any earlier one.
	 */
	AcroForm createAcroForm() throws PdfException {
		acroForm = new AcroForm(this, true);
		getCatalog().putAsRef("AcroForm", acroForm.getAcroForm()); //$NON-NLS-1$
		return acroForm;
	}

	/**
	 * Formats as major.minor, for example 1 and 7 give "1.7".
	 */
	public String getPdfVersion() {		
		return new StringBuffer(String.valueOf(writer.getMajorVersion())).append(".").append(writer.getMinorVersion()).toString();			 //$NON-NLS-1$
	}

	/**
	 * A null argument removes the catalog entry; the field always mirrors what is in the catalog.
	 * setPageLayout follows the same rule.
	 */
	public void setPageMode(String pageMode) throws PdfException {
		if (pageMode != null) {
			getCatalog().put("PageMode", new PdfName(pageMode));//$NON-NLS-1$
			this.pageMode = pageMode;
		} else {
			getCatalog().remove("PageMode");//$NON-NLS-1$
			this.pageMode = null;
		}
	}

	public void setPageLayout(String pageLayout) throws PdfException {
		if (pageLayout != null) {
			getCatalog().put("PageLayout", new PdfName(pageLayout));//$NON-NLS-1$
			this.pageLayout = pageLayout;
		} else {
			getCatalog().remove("PageLayout");//$NON-NLS-1$
			this.pageLayout = null;
		}
	}
	
	public void setOpenPage(int pageIndex) throws PdfException
	{
		// Clamps the index: with 10 pages, -3 becomes 0 and 15 becomes 9.
		if(pageIndex < 0) pageIndex = 0;
		if(pageIndex + 1 > pages.size()) pageIndex = pages.size() - 1;

		openPageIndex = pageIndex;
		// Rebuilds the open action with the current destination, so only the page changes.
		setOpenAction(openDestination);
	}

	/**
	 * Writes a GoTo open action for openPageIndex. A number is read as a zoom percentage, and Fit,
	 * FitV, FitH, FitBH and FitActual name fit modes. An empty destination with a page index above
	 * 0 gives a plain XYZ jump with null values.
	 */
	public void setOpenAction(String destination) throws PdfException {
		// An empty destination on page 0 removes OpenAction altogether and clears the stored
		// destination.
		if(GeometryUtil.isEmpty(destination) && openPageIndex == 0){
			getCatalog().remove("OpenAction");
			openDestination = null;
			return;
		}

		// getPage throws when openPageIndex is outside the page list.
		PdfPage page = getPage(openPageIndex);
		
		PdfArray destArray = new PdfArray();
		destArray.add(page.getPageDictionary().getRef());
		boolean isZoom = false;
		// A numeric string is a percentage: "150" becomes zoom 1.5 in [page /XYZ 0 height 1.5],
		// with the top taken from the crop box height. Any parse failure, null included, is
		// swallowed so the named modes can be tried.
		try {						
			double value = Double.parseDouble(destination);
			isZoom = true;
			value /= 100;
			
			PdfName xyz = new PdfName("XYZ");
			PdfNumber left = new PdfNumber(0);
			PdfReal top = new PdfReal(page.getCropBox().getHeight());			
			PdfReal zoom = new PdfReal(value);
			
			destArray.add(xyz);
			destArray.add(left);
			destArray.add(top);
			destArray.add(zoom);
		} catch(java.lang.Exception ee) { }
		
		// FitActual is written as XYZ with zoom 1.0, while FitBH and FitH take the crop box height
		// as their top value.
		if(destination != null && (!destination.equals(""))){
			if (destination.equals("FitActual")) {
				PdfName xyz = new PdfName("XYZ"); //$NON-NLS-1$
				PdfNumber zero = new PdfNumber(0);
				PdfReal top = new PdfReal(page.getCropBox().getHeight());
				PdfReal one = new PdfReal(1.0);
				destArray.add(xyz);
				destArray.add(zero);
				destArray.add(top);
				destArray.add(one);
			} else if (destination.equals("FitV")) {
				PdfName fit = new PdfName("FitV"); //$NON-NLS-1$
				PdfNumber zero = new PdfNumber(0);

				destArray.add(fit);
				destArray.add(zero);
			} else if (destination.equals("Fit")) {				
				destArray.add(new PdfName("Fit")); //$NON-NLS-1$				
			} else if (destination.equals("FitBH")) {
				PdfName fit = new PdfName("FitBH"); //$NON-NLS-1$
				PdfReal top = new PdfReal(page.getCropBox().getHeight());
				destArray.add(fit);
				destArray.add(top);
			} else if (destination.equals("FitH")) {
				PdfName fit = new PdfName("FitH"); //$NON-NLS-1$
				PdfReal top = new PdfReal(page.getCropBox().getHeight());
				destArray.add(fit);
				destArray.add(top);
			} else if(!isZoom){				
				// Only a non-numeric, unknown name reaches this throw; numbers already have their
				// destination entries.
				throw new IllegalArgumentException(new StringBuffer("Invalid value: ").append(destination).toString());//$NON-NLS-1$
			}
			
		}
		else
		{			
			// The XYZ form with three nulls keeps the viewer's current position and zoom while
			// changing the page.
			destArray.add(new PdfName("XYZ"));
			destArray.add(new PdfNull());
			destArray.add(new PdfNull());
			destArray.add(new PdfNull());
		}
		
		// Each call adds a new action object and points the catalog at it.
		openDestination = destination;
		PdfDictionary openAction = new PdfDictionary();
		openAction.put("S", new PdfName("GoTo"));
		openAction.put("D", destArray);
		// The action is stored indirectly, and the catalog entry refers to it.
		PdfObjectRef openActionRef = writer.addObject(openAction);		
		getCatalog().put("OpenAction", openActionRef);
	}

	/**
	 * Records the field and options for the next saveDocument, which adds the signature during an
	 * incremental save.
	 */
	public void setSignatureHandler(SignatureField field, SignatureOptions options) throws PdfException {
		// The field must also implement SignatureHandler, otherwise the cast throws a
		// ClassCastException.
		signatureHandler = (SignatureHandler)field;
		signatureOptions = options;
		
		if (signatureHandler != null && signatureOptions != null) {
			AcroForm form = (AcroForm)getAcroForm();
			if (form == null) {
				form = createAcroForm();
			}
			
			// Sets the two lowest SigFlags bits on the form, creating the form first if needed, so
			// a pending signature always has a form at save time.
			form.setSigFlags(form.getSigFlags() | 3);
		}
	}

	/**
	 * The font file is closed whether or not embedding succeeds.
	 */
	public java.awt.Font embedFontFile(String fontFile, int fontType) throws IOException, FontFormatException, PdfException {
		java.awt.Font jfont = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fontFile);
			jfont = embedFont(fis, fontType);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		
		return jfont;
	}
	
	/**
	 * Reads the whole font, creates the AWT font from the bytes and stores the raw bytes in a
	 * stream with FlateDecode and Length1 set to the uncompressed length. It then builds widths, a
	 * descriptor and a font dictionary, and caches the result by font name so getFontRef finds it.
	 */
	public java.awt.Font embedFont(InputStream inputStream, int fontType) throws IOException, FontFormatException, PdfException {
		// The bytes are read once and used both for the AWT font and for the PDF font stream.
		byte[] fontFile = StreamUtil.readAll(inputStream);
		java.awt.Font jfont = java.awt.Font.createFont(fontType, new ByteArrayInputStream(fontFile));
		
		PdfStream fontStream = new PdfStream();
		// Length1 gets the size of the font file before any filter is applied.
		fontStream.put("Filter", new PdfName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
		fontStream.setData(fontFile);
		fontStream.put("Length1", new PdfNumber(fontFile.length)); //$NON-NLS-1$
		
		PdfArray pdfArr = new PdfArray();
		FontMetrics fm = (new JButton()).getFontMetrics(jfont.deriveFont(1000f));
		
		int maxWidth = 0;
		for (int i = 0; i < 256; ++i) {
			pdfArr.add(new PdfNumber(fm.charWidth((char)i)));
			maxWidth = Math.max(maxWidth, fm.charWidth((char)i));
		}
		
		PdfObjectRef wref = writer.addObject(pdfArr);
		
		PdfDictionary fontDesc = new PdfDictionary();
		fontDesc.put("Type", new PdfName("FontDescriptor")); //$NON-NLS-1$ //$NON-NLS-2$
		fontDesc.put("Ascent", new PdfNumber(fm.getAscent())); //$NON-NLS-1$
		fontDesc.put("CapHeight", new PdfNumber(fm.getAscent())); //$NON-NLS-1$
		fontDesc.put("Descent", new PdfNumber(-fm.getDescent())); //$NON-NLS-1$
		fontDesc.put("Flags", new PdfNumber(4)); //$NON-NLS-1$
		fontDesc.put("FontBBox", BoxUtil.create(0.0, -fm.getDescent(), maxWidth, fm.getAscent())); //$NON-NLS-1$
		fontDesc.put("FontName", new PdfName(jfont.getPSName())); //$NON-NLS-1$
		fontDesc.put("ItalicAngle", new PdfNumber(0)); //$NON-NLS-1$
		fontDesc.put("StemV", new PdfNumber(1)); //$NON-NLS-1$
		PdfObjectRef fontFileRef = writer.addObject(fontStream);
		
		// TrueType fonts link their file as FontFile2; any other font type uses FontFile and the
		// Type1 subtype.
		if (fontType == java.awt.Font.TRUETYPE_FONT) {
			// for truetype fonts
			fontDesc.put("FontFile2", fontFileRef); //$NON-NLS-1$
		} else {
			// for type 1 fonts
			fontDesc.put("FontFile", fontFileRef); //$NON-NLS-1$
		}		
		PdfObjectRef descRef = writer.addObject(fontDesc);
		
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		if (fontType == java.awt.Font.TRUETYPE_FONT) {
			// for truetype fonts
			dict.put("Subtype", new PdfName("TrueType")); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// for type 1 fonts			
			dict.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		dict.put("Name", new PdfName(jfont.getPSName())); //$NON-NLS-1$
		dict.put("BaseFont", new PdfName(jfont.getPSName())); //$NON-NLS-1$
		dict.put("FirstChar", new PdfNumber(0)); //$NON-NLS-1$
		dict.put("LastChar", new PdfNumber(255)); //$NON-NLS-1$
		dict.put("Widths", wref); //$NON-NLS-1$
		dict.put("FontDescriptor", descRef); //$NON-NLS-1$
		dict.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfObjectRef ref = writer.addObject(dict);
		
		// Caching under getFontName means a later getFontRef for the same font returns this
		// embedded dictionary instead of building a new one.
		fontCache.put(jfont.getFontName(), ref);		
		return jfont;
	}

	/**
	 * Wraps each page's dictionary and resource manager for the report generator, runs it, and
	 * attaches metadata with the product name and the time spent generating.
	 */
	public Report generateReport(ReportTemplate template, ReportOptions options) throws PdfException {
		Vector list = new Vector();
		for (int i = 0; i < pages.size(); ++i) {
			PdfPage page = (PdfPage)pages.get(i);
			list.add(new ReportPage(page.getPageDictionary(), page.getResourceManager()));
		}

		ReportMetadata metadata = new ReportMetadata(new StringBuffer("Acme ").append(PdfDocument.getProductName()).toString());//$NON-NLS-1$
		ReportGenerator generator = new ReportGenerator();
		
		// The elapsed time covers only the generate call, in milliseconds.
		long start = System.currentTimeMillis();
		GeneratedReport report = generator.generate(template, new ReportSource(this, trailer, getCatalog(), getPdfVersion(), list), options);
		metadata.setElapsedTime(System.currentTimeMillis() - start);
		report.setMetadata(metadata);
		
		return report;
	}

	public Report generateReportDefault(ReportTemplate template) throws PdfException {
		return generateReport(template, null);
	}

	/**
	 * Takes a table of Integer page index to Vector of annotations, as fired by the FDF and XFDF
	 * imports, and inserts them again page by page before firing event 5.
	 */
	public void restoreAnnotations(Hashtable changes) throws PdfException {
		Enumeration keys = changes.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Vector annots = (Vector)changes.get(key);
			PdfPage page = getPage(((Integer)key).intValue());
			for (int i = 0; i < annots.size(); ++i) {
				page.insertAnnotation((Annotation)annots.get(i), false);
			}
		}

		fireEvent(new DocumentEvent(this, 5, -1, changes));
	}
	
	/**
	 * For an unencrypted document any password returns true; otherwise the decrypter checks it.
	 */
	public boolean isLicensedKey(String password) throws PdfException {
		Decryptor d = writer.getDecrypter();
		if(d != null){
			return d.checkPassword(password);
		}
		
		return true;
	}

	XRefTable getWriter() {
		return writer;
	}

	/**
	 * True when the catalog has a Collection entry, which is how the code recognises a portfolio.
	 */
	public boolean isPortfolio() throws PdfException {
		PdfDictionary catalog = getCatalog();
		PdfObject collection = catalog.getDirect("Collection"); //$NON-NLS-1$
		if (collection != null) {
			return true;
		}
		
		return false;
	}
	
	public void setSource(Source source) {
		this.source = source;
	}

	/**
	 * A missing file is reported as a PdfException before any page is added; the stream is closed
	 * in every case.
	 */
	public void addTextFile(String filename, TextOptions textOpts) throws PdfException, IOException {
		File file = new File(filename);
		if (!file.exists()) {
			throw new PdfException("File not found: " + filename); //$NON-NLS-1$
		}
		
		FileInputStream inputStream = null;
		
		try {		
			inputStream = new FileInputStream(file);
			addText(inputStream, textOpts);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Lays text out line by line onto new pages of the size in textOpts, wrapping each line to the
	 * width between the margins. A new page starts when the baseline reaches the bottom margin.
	 * Each occurrence of the split character forces a page break. Every new page is painted with
	 * the optional background first.
	 */
	public void addText(InputStream inputStream, TextOptions textOpts) throws PdfException {
		try {
			Font font = textOpts.getFont();

			PdfPage page = null;
			Graphics2D graphics = null;
			FontMetrics fm = null;
			float y = (float)textOpts.getFontSize();
			Character splitChar = textOpts.getSplitChar();
			BufferedImage background = null;
			AffineTransform trns = null;
			
			// The background is only loaded when enabled and named by a non-blank path, and is
			// scaled so the image fills the page in both directions.
			if (textOpts.hasBackground() && textOpts.getBackgroundFile() != null && textOpts.getBackgroundFile().trim().length() > 0) {
				File file = new File(textOpts.getBackgroundFile());
				if (!file.exists()) {
					throw new PdfException("Background file missing: " + file.getName()); //$NON-NLS-1$
				}
				
				background = ImageIO.read(file);
				trns = AffineTransform.getScaleInstance(textOpts.getPageWidth() / background.getWidth(), 
														textOpts.getPageHeight() / background.getHeight());
			}
			
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String line = br.readLine();
			while (line != null) {		
				// Pages are created lazily, so a page is not started until there is a line to put
				// on it.
				if (page == null) {
					page = addPage(textOpts.getPageWidth(), textOpts.getPageHeight());
					graphics = page.createGraphics();
					graphics.setFont(font);
					fm = graphics.getFontMetrics();
					y = (float)textOpts.getFontSize();
					if (background != null) {
						graphics.drawImage(background, trns, null);
					}
				}

				boolean isMultiPage = false;
				String lineRest = null;
				// Text before the first split character stays on the current page; the rest
				// becomes the next line on a fresh page, and it is split again if it holds more
				// split characters.
				if (splitChar != null && line.indexOf(splitChar.charValue()) != -1) {
					isMultiPage = true;
					String tempLine = line.substring(0, line.indexOf(splitChar.charValue()));
					lineRest = line.substring(line.indexOf(splitChar.charValue()) + 1);
					line = tempLine;
				}

				// A blank line draws nothing and only moves the baseline down.
				if (line.trim().length() > 0) {
			        AttributedString attributedString = new AttributedString(line);
			        attributedString.addAttribute(TextAttribute.FONT, font, 0, line.length());
			        LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), graphics.getFontRenderContext());
					// The wrap width is the page width minus the left and right margins.
					float breakwidth = (float)(textOpts.getPageWidth() - (textOpts.getLeftMargin() + textOpts.getRightMargin()));
					
					int lineLimit = 0;
					while (lineLimit < line.length()) {
						// nextOffset returns the end of the longest segment that fits the wrap
						// width, and the segment from the current position up to it is drawn at
						// the left margin.
						lineLimit = measurer.nextOffset(breakwidth);
						
						graphics.drawString(line.substring(measurer.getPosition(), lineLimit), (float)textOpts.getLeftMargin(), y);
						measurer.setPosition(lineLimit);
						y += fm.getHeight();
						
						// When the baseline passes the bottom margin during wrapping, a new page
						// starts and the baseline resets to the font size.
						if (y >= textOpts.getPageHeight() - textOpts.getBottomMargin()) {
							page = addPage(textOpts.getPageWidth(), textOpts.getPageHeight());							
							graphics = page.createGraphics();
							graphics.setFont(font);
							fm = graphics.getFontMetrics();
							y = (float)textOpts.getFontSize();
							if (background != null) {
								graphics.drawImage(background, trns, null);
							}
						}
					}
				}
				
				// After a split, a new page starts at once, and the loop continues with the text
				// after the split character instead of reading a new line.
				if (isMultiPage) {
					page = addPage(textOpts.getPageWidth(), textOpts.getPageHeight());
					graphics = page.createGraphics();
					graphics.setFont(font);
					fm = graphics.getFontMetrics();
					y = (float)textOpts.getFontSize();
					if (background != null) {
						graphics.drawImage(background, trns, null);
					}
					line = lineRest;
				} else {		
					// After a whole line, the baseline moves down once more, and reaching the
					// bottom margin sets page to null so the next line opens a new page.
					y += fm.getHeight();
					if (y >= textOpts.getPageHeight() - textOpts.getBottomMargin()) {
						page = null;
					}
					
					line = br.readLine();
				}
			}
			
			// If no page is open, add one and draw the background on it if there is one.
			if (page == null) {
				// An empty input, or a last line that ended exactly at the bottom margin, leaves
				// page null, so one more page is added here with the background.
				graphics = addPage(textOpts.getPageWidth(), textOpts.getPageHeight()).createGraphics();
				if (background != null) {
					graphics.drawImage(background, trns, null);
				}
			}
			
			br.close();
		} catch (PdfException ee) {
			// Both PDF and I/O errors are rethrown as a PdfException with a common prefix, and the
			// original message is kept.
			throw new PdfException("Error converting text to PDF: " + ee.getMessage()); //$NON-NLS-1$
		} catch (IOException ee) {
			throw new PdfException("Error converting text to PDF: " + ee.getMessage()); //$NON-NLS-1$
		}
	}
}
