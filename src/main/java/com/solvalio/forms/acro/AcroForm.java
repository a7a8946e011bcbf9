/*
 * Turns a PDF interactive form dictionary into a tree of FormField objects plus a name index, and
 * moves field values in and out as XFDF, FDF, XDP and plain XML. It can also link new or merged
 * fields and digest signed byte ranges. The full constructor builds each top-level field through
 * addField and, once all exist, has each field register its names into fieldsByName; getField, FDF
 * and XML import and removal all rely on that shared table. The form dictionary is kept only when
 * a constructor is asked to create or keep it, and the setters write DA, DR and SigFlags back only
 * when it is present. While text fields are added or imported, a counter may overwrite their
 * values with fixed demo text whenever LicenseValidator.isCoreLimitSatisfied returns true.
 */
package com.solvalio.forms.acro;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.forms.PdfForm;
import com.solvalio.pdf.forms.acro.Xml.XmlElement;
import com.solvalio.pdf.forms.acro.Xml.XmlException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectRef;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.util.FdfWriter;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.pdf.util.PathUtil;
import com.solvalio.pdf.lexer.TokenReader;
import com.solvalio.core.annotations.model.WidgetAnnotation;
import com.solvalio.pdf.signature.SignatureDigest;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.content.XRefTable;
import com.solvalio.license.LicenseValidator;
import com.solvalio.render.RenderContext;
import com.solvalio.render.core.RenderOptions;
import com.solvalio.render.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the API for interacting with the form fields of a PDF
 */

public class AcroForm implements PdfForm {
	/**
	 * Null unless a constructor was told to create or keep it, which is why every method that
	 * writes DA, DR, SigFlags or Fields checks it first.
	 */
	private PdfDictionary acroForm;
	/**
	 * Top-level fields in Fields-array order; nested fields are reached through getChildren or
	 * FieldGroup.
	 */
	private Vector fields;
	/**
	 * Maps names to fields, including nested ones added through getNamedFields and registerFields;
	 * a Hashtable keeps one value per key, so a later field under the same name replaces the
	 * earlier entry.
	 */
	private Hashtable fieldsByName;
	private PdfDocument document;
	/**
	 * Same value the constructor keeps when the Q entry is 0 or missing.
	 */
	private int quadding = 2;
	private boolean needAppearances = false;
	/**
	 * Signatures exist flag
	 */
	public static final int FLAG_SIGNATURES_EXIST = 1;
	/**
	 * Append Only Flag
	 */
	public static final int FLAG_APPEND_ONLY = 2;
	
	/**
	 * Bit set built from FLAG_SIGNATURES_EXIST and FLAG_APPEND_ONLY; assigning it directly skips
	 * the dictionary update that setSigFlags performs.
	 */
	public int sigFlags = 0;
	
	/**
	 * Set only by the full constructor; the XDP methods throw when it is null, and filterFields
	 * picks its ordering by whether it is set.
	 */
	private XfaForm xfa;

	/**
	 * XDP File Format FIELDS 'fields' tag.
	 */
	public static final String FIELDS = "fields";

	/**
	 * XDP File Format FIELD 'field' tag.
	 */
	public static final String FIELD = "field";

	/**
	 * XDP File Format FIELD "name" attribute
	 */
	public static final String NAME = "name";

	/**
	 * XDP File Format FIELD "value" attribute
	 */
	public static final String VALUE = "value";
	
	private static final String FIELDS_KEY = "Fields";
	
	private String defaultAppearance;
	

	/**
	 * Number of non-empty text values addField counts before it starts replacing values; readFdf
	 * and applyXml compare their own local counters against it.
	 */
	private int demoThreshold = 5;
	private int demoCounter;

	/**
	 * Builds an empty form with no XFA; with create, a fresh dictionary with an empty Fields array
	 * lets addFieldObject link new fields, otherwise acroForm stays null and every write-back is
	 * skipped.
	 */
	public AcroForm (PdfDocument doc, boolean create){
		if (create) {
			this.acroForm = new PdfDictionary ();
			this.acroForm.put(FIELDS_KEY, new PdfArray());
		}
		fields = new Vector ();
		fieldsByName = new Hashtable ();
		this.document = doc;
	}

	/**
	 * Builds an AcroForm for a document
	 * 
	 * @throws PdfException
	 */
	public AcroForm (PdfDocument doc, XRefTable xref, PdfDictionary form, RenderContext ctx, boolean bCreate,
			RenderOptions ro) throws PdfException {
		// Built from the passed dictionary even when bCreate is false and the dictionary itself is
		// not kept.
		xfa = XfaForm.create(form);
		
		if (bCreate)
			this.acroForm = form;

		this.fields = new Vector ();
		this.fieldsByName = new Hashtable ();
		this.document = doc;
		
		// The cast assumes DA, when present, is a string object.
		PdfString da = (PdfString) form.get ("DA");
		if (da != null)
			defaultAppearance = da.getValue();
		
		// Q is mapped as 0 to 2, 1 to 0 and 2 to 4; any other value leaves the default of 2.
		if (form.get ("Q") != null) {
			int q = GeometryUtil.toInt(form.get ("Q"));
			if (q == 0)
				setQuadding (2);
			else if (q == 1)
				setQuadding (0);
			else if (q == 2)
				setQuadding (4);
		}

		// A missing SigFlags becomes 0 and a missing NeedAppearances becomes false.
		sigFlags = GeometryUtil.toInt(form.get("SigFlags"), 0);
		
		needAppearances = GeometryUtil.getBoolOr(form.get("NeedAppearances"), false);
		
		PdfArray aFields = (PdfArray) form.get (FIELDS_KEY);
		
		// Resets the demo count so each load starts counting from zero.
		demoCounter = 0;
		// Taken from DR of the passed dictionary, so it is available to fields even when acroForm
		// is not kept; null when DR is missing or not a dictionary.
		Resources res = buildResources (form); 
		

		if (aFields != null && aFields.size() > 0) {
			// Skips a reference already seen in the array, by HashSet equality, so one dictionary
			// listed twice does not become two field objects; entries that are not references are
			// skipped.
			HashSet processed = new HashSet ();
			
			for (int i = 0; i < aFields.size(); ++i) {
				PdfObject obj = aFields.getDirect(i);
				if (obj instanceof PdfObjectRef) {
					if (processed.contains(obj))
						continue;
					processed.add (obj);
					
					FormField f = addField (res, (PdfObjectRef) obj, ctx, bCreate, ro);
					// A failed field is skipped and reported only in debug mode, with a 1-based
					// position.
					if (f == null && LicenseValidator.isDebug())
						System.out.println ("Couldn't Add Acroform Field " + (i+1));
				}
			}

			// Registration runs after every field is built, adding each field's names on top of
			// those addField already merged in.
			for (int i = 0; i < fields.size(); ++i) {
				FormField f = (FormField) fields.get(i);
				f.registerFields (fieldsByName);
			}
		}
	}

	public Resources getResources () throws PdfException {
		return buildResources (acroForm);
	}

	/**
	 * Returns null for a null dictionary or when DR is absent or not a dictionary.
	 */
	private Resources buildResources (PdfDictionary form) throws PdfException {
		if (form == null)
			return null;

		PdfObject res = form.get ("DR");
		if (res != null && res instanceof PdfDictionary)
			return new Resources (null, (PdfDictionary)res);
		return null;
	}
	
	/**
	 * Uses DR of the kept dictionary and passes true for users; unlike the other overload it also
	 * calls registerFields, which the constructor does in bulk instead.
	 */
	public FormField addField (PdfObjectRef obj, RenderContext ctx, RenderOptions ro) throws PdfException {
		FormField field = addField (buildResources(acroForm), obj, ctx, true, ro);
		if (field == null && LicenseValidator.isDebug())
			System.out.println ("Couldn't Add Acroform Field.");

		if (field != null)
			field.registerFields (fieldsByName);

		return field;
	}

	/**
	 * A reference that resolves to null, or a null from FormField.create, returns null with no
	 * state changed; otherwise the field is appended to fields and its named fields merged into
	 * the index.
	 */
	public FormField addField (Resources res, PdfObjectRef obj, RenderContext ctx, boolean users, RenderOptions ro) throws PdfException {
		PdfDictionary d = (PdfDictionary)obj.resolve();

		if (d == null)
			return null;

		FormField field = FormField.create(this, null, d, res, ctx, obj.getObjectNumber(), obj.getGeneration(), users, ro);
		if (field != null) {
			this.fields.add (field);
			this.fieldsByName.putAll (field.getNamedFields());
			
			// With a threshold of 5, the first five non-empty text values raise demoCounter from 0
			// to 5; the next value of length 12 or more becomes "Demo Version", one of length 4 to
			// 11 becomes "Demo", and either resets the count; a shorter value leaves the count at
			// 5, so the next long one is replaced.
			if (LicenseValidator.isCoreLimitSatisfied()) {
				if (field instanceof TextField) {
					TextField f = (TextField)field;
					String value = f.getValueText();
					if (!GeometryUtil.isEmpty((Object) value)) {
						if (demoCounter >= demoThreshold) {
							if (value.length() >= 12) {
								f.setText ("Demo Version");
								demoCounter = 0;
							}
							else if (value.length() >= 4)  {
								f.setText ("Demo");
								demoCounter = 0;
							}
						}
						else {
							demoCounter++;
						}
					}
				}
			}
		}
		return field;
	}
	
	/**
	 * Returns the filename of the document containing this AcroForm
	 * @return the filename of the document containing this AcroForm
	 */
	public String getFileName () {
		// Null when the form was built without a document.
		if (this.document != null)
			return document.getFileInfo().getName();
		return null;
	}

	/**
	 * Writes an XFDF file to <code>file</code> with entries corresponding to 
	 * the fields.<br><br>
	 * 
	 * Example: XFDF File:<br><code>
	 * 	&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;<br>
	 *	&lt;xfdf xmlns=&quot;http://ns.adobe.com/xfdf/&quot; xml:space=&quot;preserve&quot;&gt;<br>
	 *	&nbsp;&nbsp;&lt;f href=&quot;samplefile.pdf&quot; /&gt;<br>
	 *	&nbsp;&nbsp;&lt;fields&gt;<br>
	 *	&nbsp;&nbsp;&nbsp;&nbsp;&lt;field name=&quot;dvdPlayer&quot;&gt;&lt;value&gt;Denon 2930&lt;/value&gt;&lt;/field&gt;<br>
	 *	&nbsp;&nbsp;&nbsp;&nbsp;&lt;field name=&quot;dvdBrand&quot;&gt;&lt;value&gt;Onkyo&lt;/value&gt;&lt;/field&gt;<br>
	 *	&nbsp;&nbsp;&lt;/fields&gt;<br>
	 *	&lt;/xfdf&gt;
	 * </code><br>
	 * @param file
	 * @param bExportAll
	 * @throws PdfException
	 */
	public void saveXfdf (String file, boolean bExportAll) throws PdfException {
		// Any IOException, including failure to open the file, is rethrown as PdfException; the
		// href written is the target file resolved by PathUtil against the document's file info,
		// and errors while closing are ignored.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream (file);
			writeXfdf (out, PathUtil.resolve (new File(file), document.getFileInfo()), bExportAll);
		}
		catch (IOException e) {
			throw new PdfException ("Error writing to file " + file + " (" + e.getMessage() + ")");
		}
		finally {
			if (out != null) {
				try { 
					out.close ();
				} catch (Throwable e){}
			}
		}
	}

	/**
	 * Writes an FDF file to <code>file</code> with entries corresponding to 
	 * the fields
	 * @param file
	 * @param bExportAll
	 * @throws PdfException
	 */
	public void saveFdf (String file, boolean bExportAll) throws PdfException, IOException {
		// Unlike saveXfdf, an IOException from opening the file propagates unchanged; the stream
		// is closed even when writing fails.
		FileOutputStream out = new FileOutputStream (file);
		try {
			writeFdf (out, PathUtil.resolve (new File(file), document.getFileInfo()), bExportAll);
		}
		finally {
			out.close();
		}
	}
	
	/**
	 * The file is opened, and so created or truncated, before writeXdp checks whether an XFA form
	 * exists.
	 */
	public void saveXdp (String file, boolean bExportAll) throws PdfException, IOException {
		FileOutputStream out = new FileOutputStream (file);
		try {
			writeXdp (out, PathUtil.resolve (new File(file), document.getFileInfo()), bExportAll);
		}
		finally {
			out.close ();
		}
	}
	
	/**
	 * Wraps the XFA template in an xdp root and adds a pdf element carrying href only when file is
	 * not null.
	 */
	public void writeXdp (OutputStream out, String file, boolean bExportAll) throws PdfException, IOException {
		if (xfa != null) {
			XmlElement xdp = new XmlElement ("xdp:xdp");
			xdp.setAttribute("xmlns:xdp", "http://ns.adobe.com/xdp/");
			xdp.addChild (xfa.getTemplate());
			if (file != null) {
				XmlElement pdf = new XmlElement ("pdf");
				pdf.setAttribute ("href", file);
				pdf.setAttribute ("xmlns", "http://ns.adobe.com/xdp/pdf/");
				xdp.addChild (pdf);
			}
			
			xdp.write (out);
		}
		else {
			throw new PdfException ("No XFA form present.");
		}
	}
	
	/**
	 * The null check covers a FileOutputStream constructor that throws before out is assigned.
	 */
	public void saveData (String file, boolean bExportAll, boolean xml) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream (file);
			writeData (out, bExportAll, xml);
		}
		finally {
			if (out != null)
				out.close ();
		}
	}
	
	/**
	 * Each top-level field appends its XML under a Root element; with no fields but an XFA form
	 * that has xfa:data, the first child of that data is written instead and Root is dropped.
	 */
	public void writeData (OutputStream out, boolean bExportAll, boolean xml) throws IOException {
		XmlElement top = new XmlElement ("Root");
		
		if (fields != null && fields.size() > 0) {
			for (int i = 0; i < fields.size(); ++i) {
				FormField f = (FormField) fields.get(i);
				f.writeXml(top, bExportAll);
			}
		}
		else if (xfa != null) {
			XmlElement xml_data = xfa.getTemplate().getChild ("xfa:data");
			if (xml_data != null) {
				((XmlElement) xml_data.getChildren().get(0)).write(out);
				return;
			}
		}
		
		// When the fields added exactly one child it is written without the Root wrapper; zero or
		// several children are written inside Root.
		if (top.getChildren().size() == 1)
			((XmlElement)top.getChildren().get(0)).write(out);
		else
			top.write (out);
	}

	/**
	 * Writes the AcroForm in XFDF format to the output stream
	 * @param out
	 */
	public void writeXfdf (OutputStream out, String file, boolean bExportAll) throws PdfException {
		// An f element is added only for a non-empty file, ids only when at least one document ID
		// exists, then a fields element holding each top-level field whose isExported(bExportAll)
		// is true; IOException becomes PdfException.
		try {
			XmlElement xfdf = new XmlElement ("xfdf");
			xfdf.setAttribute ("xmlns", "http://ns.adobe.com/xfdf/");
			xfdf.setAttribute ("xml:space", "preserve");
			
			if (!GeometryUtil.isEmpty(file)) {
				XmlElement f = new XmlElement ("f");
				f.setAttribute ("href", file);
				xfdf.addChild (f);
			}
	
			if (document != null) {
				XmlElement ids = new XmlElement ("ids");
				
				String original_id = document.getFirstId();
				if (original_id != null) {
					// Both IDs are turned into bytes with the platform default charset and encoded
					// with the flags false, true.
					ids.setAttribute ("original", PdfString.encode (original_id.getBytes(), false, true));
				}
				String modified_id = document.getSecondId();
				if (modified_id != null) {
					ids.setAttribute ("modified", PdfString.encode (modified_id.getBytes(), false, true));
				}
				if (original_id != null || modified_id != null)
					xfdf.addChild (ids);
			}
	
			XmlElement fieldsEl;
	
			xfdf.addChild (fieldsEl = new XmlElement ("fields"));
	
			for (int i = 0; i < this.fields.size(); ++i) {
				FormField f = (FormField) this.fields.get(i);
				if (f.isExported(bExportAll))
					f.writeXfdf (fieldsEl);
			}
	
			xfdf.write (out);
		}
		catch (IOException e) {
			throw new PdfException ("Error writing to outputstream (" + e.getMessage() + ")");
		}
	}

	/**
	 * Writes the AcroForm in FDF format to the output stream
	 * @param out
	 */
	public void writeFdf (OutputStream out, String file, boolean bExportAll) throws PdfException, IOException {
		// Writes a minimal FDF: object 1 points to object 2, object 2 lists the field references,
		// each exported field follows as its own object numbered from 3, then the trailer.
		FdfWriter writer = new FdfWriter (out);
		writer.writeText ("%FDF-1.2\n");
		writer.writeText ("1 0 obj\n");
		writer.writeText ("<< /FDF 2 0 R >>\n");
		writer.writeText ("endobj\n");
		
		writer.writeText ("2 0 obj\n");
		writer.writeText ("<< /Fields [");

		// Both loops apply the same isExported test in the same order so the references listed
		// here match the objects written below; with three fields of which the second is not
		// exported, Fields lists 3 0 R 4 0 R and the first and third fields become objects 3 and
		// 4.
		int objNum = 3;
		for (int i = 0; i < this.fields.size(); ++i) {
			FormField f = (FormField) this.fields.get(i);
			if (f.isExported(bExportAll)) {		
				writer.writeText (objNum + " 0 R ");
				++objNum;
			}
		}
		writer.writeText ("]\n");
		if (!GeometryUtil.isEmpty(file)) {
			writer.writeText ("/F (" + file + ")\n");
		}
		
		if (document != null) {
			//write out the document Ids
			String original_id = document.getFirstId();
			String modified_id = document.getSecondId();
			// The ID array is written only when both IDs exist, unlike writeXfdf, which writes
			// either one alone; here the first encode flag is true.
			if (original_id != null && modified_id != null) {
				
				writer.writeText ("/ID [");

				writer.writeText (PdfString.encode (original_id.getBytes(), true, true));
				writer.writeText (" ");
				writer.writeText (PdfString.encode (modified_id.getBytes(), true, true));
				
				writer.writeText ("]\n");
			}
		}

		writer.writeText (">>\n");
		writer.writeText ("endobj\n");

		objNum = 3;
		for (int i = 0; i < this.fields.size(); ++i) {
			FormField f = (FormField) this.fields.get(i);
			if (f.isExported(bExportAll)) {
				
				writer.writeText (objNum + " 0 obj\n");
				writer.writeText ("<<\n");
				f.writeFdf (writer);
				writer.writeText (">>\n");
				writer.writeText ("endobj\n");
				++objNum;
			}
		}

		// The trailer names object 1 as Root; no cross-reference section is written.
		writer.writeText ("trailer\n");
		writer.writeText ("<< /Root 1 0 R >>\n");
		writer.writeText ("%%EOF\n");
		writer.flush();
	}
	
	/**
	 * Field values and form entries are written into their dictionaries as they change, so
	 * nothing is left to write before a save.
	 */
	public void prepareForSave() {
	}

	/**
	 * Returns the internal Vector itself, so changes made by callers change this form.
	 */
	public Vector getFields () {
		return this.fields;
	}
	
	/**
	 * Flattens the tree depth-first, so leaves appear in tree order; fields is set by both
	 * constructors, so the null branch is not reached after construction.
	 */
	public Vector getLeafFields () {
		if (this.fields == null)
			return null;
		
		Vector lf = new Vector ();
		for (int i = 0; i < this.fields.size(); ++i) {
			FormField f = (FormField) this.fields.get(i);
			if (f instanceof FieldGroup) {
				collectLeaves ((FieldGroup)f, lf);
			}
			else {
				lf.add (f);
			}
		}
		return lf;
	}
	
	/**
	 * A group whose child list is null adds nothing.
	 */
	private void collectLeaves (FieldGroup group, Vector lf) {
		Vector children = group.getChildren();
		if (children == null)
			return;
		
		for (int i = 0; i < children.size(); ++i) {
			FormField f = (FormField) children.get(i);
			if (f instanceof FieldGroup) {
				collectLeaves ((FieldGroup) f, lf);
			}
			else {
				lf.add (f);
			}
		}
	}
	
	/**
	 * Exact-key lookup in the name index; a null name returns null.
	 */
	public FormField getField (final String name) {
		if (name == null || fieldsByName == null)
			return null;

		return (FormField) fieldsByName.get(name);
	}

	/**
	 * Reads an FDF file<br>
	 * @param file
	 * @throws PdfException
	 */
	public void loadFdf (String file) throws PdfException {
		// A missing file and other read errors become PdfException with different messages; the
		// stream is closed whether readFdf succeeds or throws.
		java.io.BufferedInputStream inp;

		try {
			inp = new java.io.BufferedInputStream (new java.io.FileInputStream (file));
			try {
				readFdf (inp);
			}
			finally {
				inp.close();
			}
		} catch (java.io.FileNotFoundException e) {
			throw new PdfException ("File not found: " + file);
		} catch(java.io.IOException e) {
			throw new PdfException ("Error reading FDF file: " + file);
		}
	}

	/**
	 * Reads an FDF document<br>
	 * @param inp
	 * @throws PdfException
	 */
	public void readFdf (java.io.InputStream inp) throws PdfException {
		// Follows Root, then FDF, then Fields; each entry's T value is looked up through getField,
		// matched fields read their data from the entry, and unmatched or unnamed entries are only
		// logged.
		try {

			PdfParser parser = new PdfParser (inp);
			PdfDictionary trailer = parser.parse();

			if(trailer == null){
				throw new PdfException ("Unable to parse document");
			}

			PdfDictionary root = (PdfDictionary)trailer.get("Root");

			PdfDictionary fdf = (PdfDictionary) root.get("FDF");
			if (fdf == null)
				throw new PdfException ("Invalid FDF File");

			PdfArray flds = (PdfArray) fdf.get(FIELDS_KEY);
			// Local demo count for this call: unlike addField it counts every matched text field
			// below the threshold, empty or not, and at the threshold a null or short value leaves
			// the count where it is.
			int nbField = 0;
			if (flds != null && flds.size() > 0) {
				for (int i = 0; i < flds.size(); ++i) {
					PdfDictionary d = (PdfDictionary) flds.get (i);
					PdfString nm = (PdfString) d.get ("T");
					if (nm != null && nm.getValue() != null) {
						FormField f = (FormField) getField (nm.getValue());
						if (f != null) {
							f.readFdf (d);
							
							if (LicenseValidator.isCoreLimitSatisfied()) {
								if (f instanceof TextField) {
									if (nbField >= demoThreshold) {
										TextField t = (TextField)f;
										String value = t.getValueText();
										if (value != null) {
											if (value.length() >= 12) {
												t.setText ("Demo Version");
												nbField = 0;
											}
											else if (value.length() >= 4) {
												t.setText ("Demo");
												nbField = 0;
											}
										}
									}
									else
										++nbField;
								}
							}

						}
						else {
							LicenseValidator.debugLog ("Field not found: " + nm.getValue());
						}
					}
					else {
						LicenseValidator.debugLog ("Empty Name for Field " + (i+1));
					}
				}
			}
		} catch (java.io.IOException e) {
			if (LicenseValidator.isDebug())
				e.printStackTrace();
			throw new PdfException ("Error reading FDF document.");
		}
	}
	
	public void loadXdp (String file) throws PdfException, IOException {
		FileInputStream in = new FileInputStream (file);
		try {
			readXdp (in);
		}
		finally {
			in.close ();
		}
	}

	/**
	 * Reads data from an XDP file
	 */
	public void readXdp (InputStream in) throws PdfException, IOException {
		// Requires an XFA form; the XML must contain xfa:datasets, which is loaded into the XFA
		// form before every field in the name index reads its value back from it, in Hashtable
		// iteration order.
		if (xfa != null) {
			XmlElement root = new XmlElement ();
			root.read (in);
			
			XmlElement datasets = root.getChild ("xfa:datasets");
			if (datasets == null)
				throw new PdfException ("Invalid XDP data.");

			xfa.loadData (datasets);
			
			Enumeration e = this.fieldsByName.elements();
			while (e.hasMoreElements()) {
				FormField f = (FormField) e.nextElement();
				f.readXfa (xfa);
			}
		}
		else {
			throw new PdfException ("No XFA Form Present.");
		}
	}

	/**
	 * Reads in form data from a file
	 * @param file
	 * @throws PdfException
	 */
	public void loadXmlFile (String file) throws PdfException  {
		// Both read and XML parse errors are rethrown as PdfException.
		try {
			XmlElement xfdf = new XmlElement ();
			xfdf.read (new File (file));
			applyXml (xfdf);
		}
		catch (IOException e) {
			throw new PdfException ("Error reading " + file + "(" + e.getMessage() + ")");
		} catch (XmlException e) {
			throw new PdfException (e.getMessage());
		}
	}

	/**
	 * Reads in form data from an InputStream
	 * @param in
	 * @throws PdfException
	 */
	public void readXml (InputStream in) throws PdfException {
		try {
			XmlElement xfdf = new XmlElement ();
			xfdf.read (in);
			applyXml (xfdf);
		} catch (XmlException e) {
			throw new PdfException (e.getMessage());
		}catch (IOException e) {
			throw new PdfException ("Error reading from InputStream (" + e.getMessage() + ")");
		}
	}
	
	/**
	 * Expects a root with a fields child holding field elements; any missing level returns
	 * silently, each name is normalized before lookup, and entries with no matching field are
	 * ignored.
	 */
	public void applyXml (XmlElement xfdf) throws PdfException {
		if (xfdf == null)
			return;

		XmlElement fields = xfdf.getChild (AcroForm.FIELDS);
		if (fields == null)
			return;

		Vector field_nodes = fields.getChildrenNamed (AcroForm.FIELD);

		if (field_nodes == null)
			return;

		// Counts matched text fields the same way readFdf does, restarting at zero for each call.
		int nbField = 0;
		for (int i = 0; i < field_nodes.size(); ++i) {
			XmlElement field = (XmlElement) field_nodes.get(i);
			String name = GeometryUtil.normalize (field.getAttribute (AcroForm.NAME));
			if (name != null) {
				FormField f = (FormField) getField (name);
				if (f != null) {
					f.readXml (field);

					if (LicenseValidator.isCoreLimitSatisfied()) {
						if (f instanceof TextField) {
							if (nbField >= demoThreshold) {
								TextField t = (TextField)f;
								String value = t.getValueText();
								if (value != null) {
									if (value.length() >= 12) {
										t.setText ("Demo Version");
										nbField = 0;
									}
									else if (value.length() >= 4) {
										t.setText ("Demo");
										nbField = 0;
									}
								}
							}
							else
								++nbField;
						}
					}
				}
			}
		}
	}
	
	public PdfDocument getDocument () {
		return document;
	}
	
	public PdfDictionary getAcroForm () {
		return acroForm;
	}
	
	public String getDefaultAppearance () {
		return defaultAppearance;
	}
	
	/**
	 * The cached value always changes; DA is written or removed only when the form dictionary is
	 * kept.
	 */
	public void setDefaultAppearance (final String val) {
		defaultAppearance = val;
		if (acroForm != null) {
			if (val != null)
				acroForm.put("DA", new PdfString(val));
			else
				acroForm.remove("DA");
		}
	}
	
	/**
	 * Reads DR from the kept dictionary on each call; null when there is no dictionary or DR is
	 * not a dictionary.
	 */
	public PdfDictionary getDefaultResources() throws PdfException {
		if (acroForm != null) {
			PdfObject obj = acroForm.get ("DR");
			if (obj != null && obj instanceof PdfDictionary) {
				return (PdfDictionary)obj;
			}
		}
		return null;
	}
	
	public void setDefaultResources (final PdfObject dr) throws PdfException {
		if (acroForm != null) {
			if (dr != null)
				acroForm.put("DR", dr);
			else
				acroForm.remove("DR");
		}
	}

	public int getQuadding () {
		return quadding;
	}

	/**
	 * Resets only the top-level fields; any effect on children is left to each field's reset.
	 */
	public void reset () throws PdfException {
		for (int i = 0; i < fields.size(); ++i) {
			FormField f = (FormField) fields.get(i);
			f.reset();
		}
	}

	/**
	 * Removes the field from the list and its getName key from the index, then deletes the first
	 * Fields entry that is the very same dictionary object, compared with ==.
	 */
	public void removeField(FormField f) throws PdfException {
		if (fields.contains (f))
			fields.remove(f);

		if (fieldsByName.containsKey(f.getName()))
			fieldsByName.remove (f.getName());

		if (acroForm != null) {
			PdfArray array = (PdfArray) this.acroForm.get (FIELDS_KEY);
			if (array == null)
				return;

			for (int i = 0; i < array.size(); ++i) {
				PdfDictionary d = f.getDict();
				if (d == array.get(i)) {
					array.remove(i);
					return;
				}
			}
		}
	}

	public void setQuadding (int quadding) {
		this.quadding = quadding;
	}

	public int getSigFlags () {
		return sigFlags;
	}

	/**
	 * Zero or a negative value removes the SigFlags entry; setSigFlags(3) stores 3.
	 */
	public void setSigFlags (int flags) {
		sigFlags = flags;
		if (acroForm != null) {
			if (flags > 0)
				acroForm.put ("SigFlags", new PdfNumber (flags));
			else
				acroForm.remove("SigFlags");
		}
	}

	public XfaForm getXfa () {
		return xfa;
	}

	public void resetXfa () throws PdfException {
		if (xfa != null)
			xfa.reset();
	}
	
	/**
	 * Compares each Fields entry to the field's dictionary by identity; false when no dictionary
	 * is kept.
	 */
	public boolean hasField (FormField field) throws PdfException {
		if (acroForm == null)
			return false;

		PdfArray array = (PdfArray) acroForm.get (FIELDS_KEY);

		if (array != null && array.size() > 0) {
			for (int i = 0; i < array.size(); ++i) {
				PdfDictionary dict = (PdfDictionary) array.get (i);
				if (dict == field.getDict())
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Retries with name_1, name_2 and so on until getFieldName is no longer a key; if "amount" and
	 * "amount_1" are taken, the field tries "amount_2" next. In-memory registration and ownership
	 * happen even without a kept dictionary.
	 */
	public void addFieldObject(XRefTable xref, PdfObjectRef ref, FormField field) throws PdfException {

		//ensure that there isn't already a field with the same name
		String name = field.getFieldName();
		int i = 1;
		while (fieldsByName.containsKey(field.getFieldName())) {
			field.setName(name + "_" + i);
			++i;
		}

		
		fields.add(field);
		fieldsByName.putAll(field.getNamedFields());
		
		field.owner = this;
		
		if (acroForm == null)
			return;

		PdfArray array = (PdfArray) acroForm.get (FIELDS_KEY);

		// Creates the Fields array on first use, so linkField always has a target array.
		if(array == null){
			array = new PdfArray();
			acroForm.put(FIELDS_KEY, array);
		}
	
		linkField(ref, array, field.getDict());
		
		//keep track of signature flag
		if (field instanceof SignatureField) {
			// Sets bit 1 without clearing other bits, so an append-only flag already present is
			// kept.
			setSigFlags (getSigFlags() | AcroForm.FLAG_SIGNATURES_EXIST);
		}
	}

	/**
	 * Parent is replaced by the given reference only when the dictionary already had one, so
	 * top-level fields stay without a Parent.
	 */
	private void linkField(PdfObjectRef parent, PdfArray array, PdfDictionary obj) throws PdfException {
		//update the parent reference
		boolean hasParent = obj.getDirect("Parent") != null;
		if (hasParent)
			obj.put("Parent", parent);

		PdfArray kids = (PdfArray)obj.get("Kids");
		// Kids is detached before the object is registered and rebuilt afterwards, because each
		// kid needs this object's new reference as its Parent.
		obj.remove("Kids");
	
		// re-add the dictionary, update the ref number
		PdfObjectRef refthis = acroForm.getRef().getOwner().addObject(obj); array.add(refthis);
		
		if (kids != null) {

			array = new PdfArray();
			obj.put("Kids", array);

			PdfDictionary kidobj = null;

			for (int kidnum = 0; kidnum < kids.size(); kidnum++) {
				kidobj = (PdfDictionary)kids.get(kidnum);
				// Each kid is registered recursively and appended to the fresh Kids array under
				// its new reference.
				linkField(refthis, array, kidobj);
			}

		}
	}


	/**
	 * Returns true at the first signed leaf signature field.
	 */
	public boolean hasSignatures () {
		Vector fields = getLeafFields ();
		for (int i = 0; i < fields.size(); ++i) {
			if (fields.get(i) instanceof SignatureField) {
				SignatureField f = (SignatureField) fields.get(i);
				
				if (f.isSigned())
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null rather than an empty Vector when no signature fields exist.
	 */
	public Vector getSignatureFields () {
		Vector fields = getLeafFields ();
		Vector sigFields = new Vector ();
		
		for (int i = 0; i < fields.size(); ++i) {
			if (fields.get(i) instanceof SignatureField) {
				sigFields.add (fields.get(i));
			}
		}
		if (sigFields.size() > 0)
			return sigFields;
		
		return null;
	}
	
	/**
	 * Streams the reader once in 1024-byte chunks and passes each chunk, with its absolute start
	 * offset, to every collected digest, then finishes them all; a 2500-byte stream gives chunks
	 * at 0, 1024 and 2048 of lengths 1024, 1024 and 452.
	 */
	public void fillSignatures (TokenReader reader) throws IOException {
		Vector fields = getLeafFields ();
		Vector digests = new Vector ();
		for (int i = 0; i < fields.size(); ++i) {
			if (fields.get(i) instanceof SignatureField) {
				SignatureField f = (SignatureField) fields.get(i);
				if (f.isSigned()) {
					SignatureDigest d = f.getSignatureHandler();
					// prepare runs for every signed field, including those then left out for
					// lacking ByteRange.
					d.prepare();
					// Only signed fields whose signature data has byte ranges are digested here; all
					// others are left alone.
					if (d.getSignatureData().getDirect("ByteRange") != null) { //$NON-NLS-1$
						digests.add (d);
					}
				}
			}
		}
		
		if (digests.size() == 0)
			return;
		
		// Offsets are int, so they stay correct only for streams shorter than 2 GiB.
		int pos = 0;
		int read;
		byte []pad = new byte [1024];
		
		read = readChunk(reader, pad);
		while (read >= 0) {
			// each digest gets the chunk along with its position in the stream
			for (int i = 0; i < digests.size(); ++i)
				((SignatureDigest)digests.get(i)).update (pad, pos, read);

			pos += read;
			read = readChunk(reader, pad);
		}
		
		for (int i = 0; i < digests.size(); ++i)
			((SignatureDigest)digests.get(i)).finish ();
	}

	/**
	 * Fills buf from the reader; returns the number of bytes read, or -1 at the end.
	 */
	private static int readChunk(TokenReader reader, byte[] buf) {
		// Reads byte by byte until the buffer is full or the reader ends; with 452 bytes left it
		// returns 452, and the next call returns -1.
		int n = 0;
		int c;
		while (n < buf.length && (c = reader.read()) >= 0)
			buf[n++] = (byte) c;
		return n == 0 ? -1 : n;
	}

	/**
	 * Returns the widgets of <code>vWidget</code> in field order when an XFA form is present,
	 * otherwise a copy of <code>vWidget</code>, sorted by <code>sortedBy</code> when it is not null.
	 * @param vWidget The widgets to filter
	 * @param sortedBy The sort key used when no XFA form is present
	 * @return
	 */
	public Vector filterFields(Vector vWidget, String sortedBy) {
		
		// Flattens fields in pre-order and keeps only widgets also in vWidget, in field order;
		// widgets in vWidget that no field owns are dropped, and one listed by two fields appears
		// twice.
		if( xfa != null){
			Vector aFields = new Vector();

			for( int i = 0 ; i <  fields.size(); i++) {
				FormField f = (FormField) fields.get(i);
				aFields.add(f);
				f.collectChildren( aFields);
			}

			//set of widgets for faster lookups
			Vector vRes = new Vector();
			HashSet hsWidget = new HashSet(vWidget);
			
			for (int i = 0; i < aFields.size(); i++)
			{
				FormField f = (FormField) aFields.get(i);
				
				if( f.hasWidgets()){
					Vector vWidgets = f.getWidgets();
					for( int j = 0; j < vWidgets.size(); j++){
						WidgetAnnotation wgt = (WidgetAnnotation) vWidgets.get(j);
						if( hsWidget.contains(wgt))
							vRes.add(wgt);
					}
				}
			}				
			return vRes;
		} else {
			// The caller's vector is copied and left unchanged; sorting uses NameComparator only
			// when sortedBy is not null.
			Vector vRes = new Vector();
			vRes.addAll(vWidget);
			if( sortedBy != null)
				Collections.sort(vRes, new NameComparator(sortedBy));
			return vRes;
		}
	}
	
	public boolean needsAppearances() {
		return this.needAppearances;
		
	}
	
	/**
	 * Prints each field name on its own line, depth-first, with no indentation.
	 */
	public void dumpFields () {
		for (int i = 0; i < fields.size(); ++i) {
			dumpField ((FormField) fields.get(i));
		}
	}
	
	public void dumpField (FormField f) {
		System.out.println (f.getName());
		for (int i = 0; i < f.getChildren().size(); ++i) {
			dumpField ((FormField)f.getChildren().get(i));
			
		}
	}

	/**
	 * Returns at once, merging neither DR nor DA, when the source has no fields. When this form
	 * has none, the whole source array is copied and stored in place of Fields, and no FormField
	 * objects or index entries are added in that branch.
	 */
	public void mergeFrom(AcroForm form, XRefTable xrefTable, RenderContext rc, RenderOptions ro, Hashtable map) throws PdfException {
		PdfArray srcFields = (PdfArray)form.acroForm.get(FIELDS_KEY);
	    if(srcFields == null || srcFields.size() == 0)
	    	return;
	    PdfArray dstFields = (PdfArray)acroForm.get(FIELDS_KEY);
	    if(dstFields == null || dstFields.size() == 0){
	    	this.acroForm.put(FIELDS_KEY, xrefTable.resolveAndStore(null, srcFields, map));
	    }
	    else {
	    	// Renames clashing T and TM names in the source dictionaries themselves, so the source
	    	// form's data changes before anything is copied.
	    	collectNames(srcFields);
	    	for(int i = 0; i < srcFields.size(); i++){
		    	PdfObject xobj = srcFields.get(i);
		    	if(xobj instanceof PdfDictionary){
		    		PdfObjectRef origXRef = ((PdfDictionary)xobj).getRef();
		    		if(origXRef != null){
		    			// A field that copying the pages has already stored is listed as that copy.
		    			PdfObjectRef resolved = (PdfObjectRef)map.get(srcFields.getDirect(i));
		    			if (resolved == null)
		    				resolved = xrefTable.resolveAndStore(origXRef, xobj, map);
		    			dstFields.add(resolved);
		    			// Builds and registers the field with this form's DR, just as for a new
		    			// field.
		    			addField(resolved, rc, ro);
		    		}
		    	}
		    }
	    }
	    
	    //update the default resources
	    PdfDictionary dstDr = getDefaultResources();
	    // DR is copied whole when this form has none, otherwise the stored copy's entries are
	    // merged into the existing one.
	    PdfDictionary srcDr = form.getDefaultResources();
	    
	    if(srcDr != null){
	    	if(dstDr == null)
	    		acroForm.put("DR", xrefTable.resolveAndStore(srcDr.getRef(), srcDr, map));
	    	else 
	    		dstDr.mergeFrom((PdfDictionary)xrefTable.resolveAndStore(srcDr.getRef(), srcDr, map).resolve(), map);
	    }
	    
	    if(getDefaultAppearance() == null && form.getDefaultAppearance() != null)
	    	acroForm.put("DA", new PdfString(form.getDefaultAppearance()));
	}
	
	/**
	 * Collects field names and mapping names from a field and all its descendants.
	 */
	private void collectNames(FormField fld, HashSet hsFieldNames, HashSet hsMappingNames){
		String name = fld.getFieldName();
		if(name != null)
			hsFieldNames.add(name);
		name = fld.getMappingName();
		if(name != null)
			hsMappingNames.add(name);
		if(fld.hasKids()){
			Vector v = fld.getChildren();
			for(int i = 0; i < v.size(); i++){
				FormField child = (FormField)v.get(i);
				collectNames(child, hsFieldNames, hsMappingNames);
			}
		}
	}
	
	/**
	 * Builds the name sets from this form's existing fields first, then checks every source
	 * dictionary against them.
	 */
	private void collectNames(PdfArray fields) throws PdfException{
		HashSet hsFieldNames = new HashSet();
		HashSet hsMappingNames = new HashSet();
		for(int i = 0; i < this.fields.size(); i++){
			FormField fld = (FormField)this.fields.get(i);
			collectNames(fld, hsFieldNames, hsMappingNames);
		}
		
		for(int j = 0; j < fields.size(); j++){
			PdfDictionary dict = (PdfDictionary)fields.get(j);
			collectFieldNames(dict, hsFieldNames, hsMappingNames);
		}
	}
	
	/**
	 * Checks T and TM on this dictionary, then recurses through any Kids array.
	 */
	private void collectFieldNames(PdfDictionary fld, HashSet hsFieldNames, HashSet hsMappingNames) throws PdfException{
		renameDuplicate(fld, "T", hsFieldNames);
		renameDuplicate(fld, "TM", hsMappingNames);
		PdfObject kids = fld.get("Kids");
		if(kids instanceof PdfArray){
			PdfArray karray = (PdfArray)kids;
			for(int i = 0; i < karray.size(); i++){
				PdfDictionary item = (PdfDictionary)karray.get(i);
				collectFieldNames(item, hsFieldNames, hsMappingNames);
			}
		}
	}
	
	/**
	 * Only string values are checked; a clash is renamed by prefixing n and a counter, so if
	 * "total" and "n1total" are both taken the entry becomes "n2total".
	 */
	private void renameDuplicate(PdfDictionary field, String key, HashSet hsName) throws PdfException{
		if(hsName == null)
			return;
		PdfObject obj = field.get(key);
		if(obj != null){
			String name = obj instanceof PdfString ? ((PdfString)obj).getValue() : null;
			if(name != null && hsName.contains(name)){
				int i = 1;
				String newName = null;
				do {
					newName = "n" + i + name;
					i++;
				}while(hsName.contains(newName));
				field.put(key, new PdfString(newName));
			}
		}
	}
}
