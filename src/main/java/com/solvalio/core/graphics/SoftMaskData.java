/*
 * Builds a soft mask in two steps. The constructor resolves the mask dictionary once into a form,
 * a backdrop color and a transfer function. createMask then renders that form under the current
 * graphics state into a grayscale image of alpha values. The constructor copies the transform, so
 * later changes to the caller's transform do not move the mask. For a luminosity mask the form is
 * painted over the backdrop and each pixel's weighted gray becomes the alpha; for an alpha mask
 * the pixel alpha is used.
 */
package com.solvalio.core.graphics;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.render.FormObject;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.PdfFunction;
import com.solvalio.render.operations.FormOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * A soft mask dictionary of a graphics state: the group XObject G, drawn through the CTM current
 * when the mask was set, gives the mask by its luminosity on the backdrop BC (S Luminosity) or by
 * its alpha (S Alpha), passed through the transfer function TR when there is one.
 */
public class SoftMaskData {
	private FormObject group;
	private AffineTransform transform;
	private boolean luminosity;
	private Color backdrop = Color.black;
	private PdfFunction transfer;

	public SoftMaskData(PdfDictionary mask, RenderContext renderContext, AffineTransform transform)
			throws PdfException {
		this.transform = new AffineTransform(transform);
		PdfStream g = (PdfStream) mask.get("G"); //$NON-NLS-1$
		Resources none = new Resources(null, null);
		group = renderContext.getFormFactory().createForm(g, renderContext, null, none);
		luminosity = mask.get("S").isName("Luminosity"); //$NON-NLS-1$ //$NON-NLS-2$
		PdfArray bc = (PdfArray) mask.get("BC"); //$NON-NLS-1$
		if (luminosity && bc != null) {
			float[] components = new float[bc.size()];
			for (int i = 0; i < components.length; i++)
				components[i] = GeometryUtil.toFloat(bc.get(i));
			PdfDictionary attributes = (PdfDictionary) g.get("Group"); //$NON-NLS-1$
			PdfObject cs = attributes == null ? null : attributes.get("CS"); //$NON-NLS-1$
			// Without a CS in the group attributes, the space is chosen from the length of BC: 1
			// component gives DeviceGray, 4 gives DeviceCMYK, and any other count gives DeviceRGB.
			if (cs == null)
				cs = new PdfName(components.length == 1 ? "DeviceGray" : components.length == 4 ? "DeviceCMYK" //$NON-NLS-1$ //$NON-NLS-2$
						: "DeviceRGB"); //$NON-NLS-1$
			ColorSpace space = renderContext.getColorSpaceFactory().createColorSpace(cs, none, renderContext);
			backdrop = space.toColor(components);
		}
		PdfObject tr = mask.get("TR"); //$NON-NLS-1$
		// Only a TR that is a PdfDictionary becomes a function; any other value leaves transfer
		// null, and the lookup below is then the identity.
		if (tr instanceof PdfDictionary)
			transfer = PdfFunction.create(tr);
	}

	/**
	 * The mask over the device pixels from 0, 0 to the far corner of the current clip, which bounds
	 * all painting while the mask is set, or without a clip of the group's BBox: a gray image whose
	 * value is the alpha at each pixel.
	 */
	public BufferedImage createMask(RenderContext rc) {
		AffineTransform toDevice = rc.graphics.getTransform();
		// Without a clip, the bounds come from the group's BBox mapped through the saved transform
		// and the form matrix. With a clip, Graphics2D returns it in user space, so the current
		// transform alone maps it to the device.
		if (rc.graphics.getClip() == null) {
			toDevice.concatenate(transform);
			toDevice.concatenate(group.getMatrix());
		}
		Rectangle clip = toDevice.createTransformedShape(
				rc.graphics.getClip() == null ? group.getBBox() : rc.graphics.getClip()).getBounds();
		// The image spans from device 0, 0 to the far corner and is at least 1 by 1; a clip at x
		// 100 with width 50 gives a width of 150.
		Rectangle device = new Rectangle(Math.max(1, clip.x + clip.width), Math.max(1, clip.y + clip.height));
		BufferedImage image = new BufferedImage(device.width, device.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (luminosity) {
			g.setColor(backdrop);
			g.fillRect(0, 0, device.width, device.height);
		}
		g.setRenderingHints(rc.graphics.getRenderingHints());
		g.setTransform(rc.graphics.getTransform());
		new FormOperation(group, transform, null).render(new RenderContext(g));
		g.dispose();

		// lookup sends each value from 0 to 255 through TR, clamped to 0..1 and scaled back; a TR
		// that gives 0.5 for input 1.0 maps 255 to 128.
		int[] lookup = new int[256];
		for (int i = 0; i < 256; i++)
			lookup[i] = transfer == null ? i : Math.round(Math.max(0, Math.min(1, transfer
					.evaluate(new float[] { i / 255F })[0])) * 255);
		BufferedImage mask = new BufferedImage(device.width, device.height, BufferedImage.TYPE_BYTE_GRAY);
		// A new TYPE_BYTE_GRAY image stores one byte per pixel in row order, and getRGB with
		// stride device.width uses the same order, so index i points to the same pixel in both
		// arrays.
		byte[] values = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
		int[] argb = image.getRGB(0, 0, device.width, device.height, null, 0, device.width);
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			// Luminosity weighs the composited red, green and blue by 0.3, 0.59 and 0.11, so pure
			// red 255 gives 77.
			int v = luminosity ? (int) Math.round(0.3 * (c >> 16 & 0xFF) + 0.59 * (c >> 8 & 0xFF) + 0.11 * (c & 0xFF))
					: c >>> 24;
			values[i] = (byte) lookup[v];
		}
		return mask;
	}
}
