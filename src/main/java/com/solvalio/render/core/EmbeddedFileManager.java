/*
 * Keeps a list of EmbeddedFile objects, one per name, in step with the catalog's EmbeddedFiles
 * name tree. The list is filled from the tree once, at construction; addFile and removeFile change
 * both the list and the tree, rewriting the tree through DocState as one sorted node. Names are
 * compared by exact text.
 */
package com.solvalio.render.core;

import com.solvalio.content.XRefTable;
import com.solvalio.core.util.DateUtil;
import com.solvalio.pdf.EmbeddedFile;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * The files embedded in a document: the entries of the EmbeddedFiles name tree, by name.
 */
public class EmbeddedFileManager {
	private static final String TREE = "EmbeddedFiles"; //$NON-NLS-1$

	private Vector files = new Vector();

	public EmbeddedFileManager(PdfDictionary catalog) throws PdfException {
		// A catalog with no such tree gives no pairs and so an empty list.
		Vector pairs = DocState.readNameTree(DocState.nameTree(catalog, TREE));
		for (int i = 0; i < pairs.size(); i += 2) {
			files.add(new EmbeddedFile((String)pairs.get(i)));
		}
	}

	/**
	 * Embeds the file under its name, compressed, with its size and modification date. Returns
	 * null, adding nothing, when a file of that name is embedded already.
	 */
	public EmbeddedFile addFile(XRefTable xref, File file, PdfDictionary catalog) throws IOException, PdfException {
		String name = file.getName();
		// The check uses the list, not the tree, so it holds only while the list matches the tree.
		for (int i = 0; i < files.size(); i++) {
			if (name.equals(((EmbeddedFile)files.get(i)).getName())) {
				return null;
			}
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// read gives -1 at the end of the file, which ends the loop.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				data.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}

		PdfStream stream = new PdfStream();
		stream.put("Type", new PdfName("EmbeddedFile")); //$NON-NLS-1$ //$NON-NLS-2$
		stream.put("Filter", new PdfName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfDictionary params = new PdfDictionary();
		// Size is the byte count read from the file.
		params.put("Size", new PdfNumber(data.size())); //$NON-NLS-1$
		// lastModified gives 0 when the file's date cannot be read.
		params.put("ModDate", DateUtil.fromDate(new Date(file.lastModified()))); //$NON-NLS-1$
		stream.put("Params", params); //$NON-NLS-1$
		stream.setData(data.toByteArray());

		PdfDictionary ef = new PdfDictionary();
		// The stream becomes an indirect object, and EF's F refers to it.
		ef.put("F", xref.addObject(stream)); //$NON-NLS-1$
		PdfDictionary spec = new PdfDictionary();
		spec.put("Type", new PdfName("Filespec")); //$NON-NLS-1$ //$NON-NLS-2$
		spec.put("F", new PdfString(name)); //$NON-NLS-1$
		spec.put("UF", new PdfString(name)); //$NON-NLS-1$
		spec.put("EF", ef); //$NON-NLS-1$

		// The tree is read again, so entries added by other code are kept; the new pair is sorted
		// into place when the tree is written.
		Vector pairs = DocState.readNameTree(DocState.nameTree(catalog, TREE));
		pairs.add(name);
		pairs.add(xref.addObject(spec));
		DocState.writeNameTree(catalog, TREE, pairs);

		EmbeddedFile embedded = new EmbeddedFile(name);
		files.add(embedded);
		return embedded;
	}

	/**
	 * The embedded files in name tree order at load, then in the order they were added.
	 */
	public Vector getFiles() {
		// A copy, so callers cannot change the list.
		return new Vector(files);
	}

	/**
	 * Removes the file's entry from the name tree; false when the file is not one of this
	 * document's.
	 */
	public boolean removeFile(EmbeddedFile file, PdfDictionary catalog) throws PdfException {
		// Membership uses the list's equals; when the file is not found, the tree is not touched.
		if (!files.remove(file)) {
			return false;
		}

		Vector pairs = DocState.readNameTree(DocState.nameTree(catalog, TREE));
		Vector kept = new Vector();
		for (int i = 0; i < pairs.size(); i += 2) {
			// Every pair with the file's name is dropped; removing the last pair removes the tree.
			if (!file.getName().equals(pairs.get(i))) {
				kept.add(pairs.get(i));
				kept.add(pairs.get(i + 1));
			}
		}
		DocState.writeNameTree(catalog, TREE, kept);
		return true;
	}
}
