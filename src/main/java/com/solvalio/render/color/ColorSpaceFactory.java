/*
 * Turns a PDF color space description into a ColorSpace object. Names are matched first against
 * the device families and their short forms; any other name is looked up in the ColorSpace
 * resources and the result is converted again. Arrays are dispatched on their first element,
 * recursing for base and alternate spaces. Calibrated and ICC spaces fall back to the device space
 * with the same number of components, and unknown array families fall back to RGB.
 */
package com.solvalio.render.color;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;

/**
 * Builds color spaces from their PDF form: a family name, a name in the ColorSpace resources, or
 * an array. Calibrated and ICC spaces become the device space with the same component count;
 * Separation and DeviceN map their components into the alternate space by the tint transform.
 */
public class ColorSpaceFactory {

	public ColorSpace createColorSpace(PdfObject cs, Resources resources, RenderContext rc) throws PdfException {
		if (cs instanceof PdfName) {
			String name = ((PdfName) cs).getName();
			// RGB, G and CMYK are the short names used in inline images.
			if (name.equals("DeviceRGB") || name.equals("RGB") || name.equals("CalRGB")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return RgbColorSpace.getInstance();
			if (name.equals("DeviceGray") || name.equals("G") || name.equals("CalGray")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return GrayColorSpace.getInstance();
			if (name.equals("DeviceCMYK") || name.equals("CMYK")) //$NON-NLS-1$ //$NON-NLS-2$
				return CmykColorSpace.getInstance();
			// A bare Pattern has no underlying space, so uncolored patterns paint black.
			if (name.equals("Pattern")) //$NON-NLS-1$
				return new PatternColorSpace(null);
			// A resource may itself be a name or an array, so it goes through this same method.
			PdfObject named = resources == null ? null : resources.getResource("ColorSpace", name); //$NON-NLS-1$
			if (named == null)
				throw new PdfException(new StringBuffer("Unknown color space: ").append(name).toString()); //$NON-NLS-1$
			return createColorSpace(named, resources, rc);
		}
		if (!(cs instanceof PdfArray) || ((PdfArray) cs).size() == 0)
			throw new PdfException("Invalid color space."); //$NON-NLS-1$
		PdfArray array = (PdfArray) cs;
		PdfObject family = array.get(0);
		// A one-element array such as [/DeviceRGB] means the same as its family alone.
		if (array.size() == 1)
			return createColorSpace(family, resources, rc);
		if (family.isName("ICCBased")) { //$NON-NLS-1$
			PdfStream profile = (PdfStream) array.get(1);
			// An Alternate entry wins over the component count.
			if (profile.get("Alternate") != null) //$NON-NLS-1$
				return createColorSpace(profile.get("Alternate"), resources, rc); //$NON-NLS-1$
			// N defaults to 3; 1 gives gray, 4 gives CMYK, and any other count gives RGB.
			int n = profile.get("N") == null ? 3 : profile.get("N").intValue(); //$NON-NLS-1$ //$NON-NLS-2$
			return n == 1 ? GrayColorSpace.getInstance() : n == 4 ? (ColorSpace) CmykColorSpace.getInstance()
					: RgbColorSpace.getInstance();
		}
		if (family.isName("Indexed") || family.isName("I")) { //$NON-NLS-1$ //$NON-NLS-2$
			ColorSpace base = createColorSpace(array.get(1), resources, rc);
			PdfObject table = array.get(3);
			// The table may be a stream or a string; any other object gives an empty table, so
			// every index maps to black.
			byte[] lookup = table instanceof PdfStream ? ((PdfStream) table).getData()
					: table instanceof PdfString ? ((PdfString) table).getBytes() : new byte[0];
			return new IndexedColorSpace(base, array.get(2).intValue(), lookup);
		}
		if (family.isName("Pattern")) //$NON-NLS-1$
			return new PatternColorSpace(createColorSpace(array.get(1), resources, rc));
		if ((family.isName("Separation") || family.isName("DeviceN")) && array.size() > 3) { //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject names = array.get(1);
			boolean none = true;
			// A Separation has one colorant name and a DeviceN an array of them; none is true only
			// when every name is None.
			int n = names instanceof PdfArray ? ((PdfArray) names).size() : 1;
			for (int i = 0; i < n; i++)
				none &= (names instanceof PdfArray ? ((PdfArray) names).get(i) : names).isName("None"); //$NON-NLS-1$
			return new SeparationColorSpace(n, createColorSpace(array.get(2), resources, rc), PdfFunction.create(array
					.get(3)), none);
		}
		if (family.isName("Lab")) //$NON-NLS-1$
			return new LabColorSpace((PdfDictionary) array.get(1));
		if (family.isName("CalGray")) //$NON-NLS-1$
			return GrayColorSpace.getInstance();
		// Any other family, including CalRGB arrays, falls back to RGB.
		return RgbColorSpace.getInstance();
	}
}
