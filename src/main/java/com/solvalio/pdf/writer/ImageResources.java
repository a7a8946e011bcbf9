/*
 * Adds an image to a page dictionary's XObject resources under a fresh name and returns that name
 * for the content stream to use, creating the Resources and XObject dictionaries when they are
 * missing.
 */
package com.solvalio.pdf.writer;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfImageData;
import com.solvalio.pdf.objects.PdfPlaceholder;

/**
 * Registers images in a page's XObject resources.
 */
public class ImageResources {
	private ImageResources() {
	}

	/**
	 * Adds the image under the first free name Im1, Im2... and returns the name. The image is
	 * referred to by a placeholder, which is stored with the page when the page is added to the
	 * document.
	 */
	public static String add(PdfDictionary pageDict, PdfImageData image) throws PdfException {
		PdfDictionary resources = (PdfDictionary) pageDict.get("Resources"); //$NON-NLS-1$
		if (resources == null) {
			resources = new PdfDictionary();
			pageDict.put("Resources", resources); //$NON-NLS-1$
		}
		PdfDictionary xobjects = (PdfDictionary) resources.get("XObject"); //$NON-NLS-1$
		if (xobjects == null) {
			xobjects = new PdfDictionary();
			resources.put("XObject", xobjects); //$NON-NLS-1$
		}
		// Counts up from 1 to the first unused name, so with Im1 and Im3 present the image becomes
		// Im2.
		int i = 1;
		while (xobjects.getDirect("Im" + i) != null) { //$NON-NLS-1$
			i++;
		}
		String name = "Im" + i; //$NON-NLS-1$
		xobjects.put(name, new PdfPlaceholder(image));
		return name;
	}
}
