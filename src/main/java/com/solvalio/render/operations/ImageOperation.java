/*
 * Turns a decoder's result into drawing on the render context. It decides visibility, recovers
 * from decode failures, builds the transform from pixels to user space, and sets the interpolation
 * hint around the draw.
 */
package com.solvalio.render.operations;

import com.solvalio.i.jpeg.ImageDecoder;
import com.solvalio.i.jpeg.ImageMaskDecoder;
import com.solvalio.i.jpeg.PlaceholderImage;
import com.solvalio.pdf.logging.ErrorLogger;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image drawn into the unit square of the CTM current when it was parsed, its first row at
 * the top, with the fill alpha. A stencil mask is filled with the fill paint instead. An image
 * that fails to decode draws as a placeholder of its size.
 */
public class ImageOperation implements ContentOperation {
	private ImageDecoder decoder;
	private AffineTransform transform;
	private OptionalContent optionalContent;

	public ImageOperation(ImageDecoder decoder, GraphicsState state, OptionalContent oc) {
		this.decoder = decoder;
		// Copied at construction, so later changes to the graphics state do not move the image.
		transform = new AffineTransform(state.getTransform());
		optionalContent = oc;
	}

	public void render(RenderContext rc) {
		if (decoder == null || !decoder.isVisible() || optionalContent != null && !optionalContent.isOn())
			return;
		BufferedImage image = null;
		try {
			image = decoder.toImage();
		} catch (RuntimeException e) {
			// A RuntimeException while decoding is logged rather than passed on, so one image that
			// fails does not stop the page.
			ErrorLogger.log(e, "Error decoding image: "); //$NON-NLS-1$
		}
		if (image == null)
			image = new PlaceholderImage(decoder.getWidth(), decoder.getHeight()).createImage();
		AffineTransform at = new AffineTransform(transform);
		// Pixel (0, 0) maps to (0, 1) and pixel (w, h) maps to (1, 0), giving a unit square with
		// the first row on top; when decoding failed, the placeholder's size is used.
		at.concatenate(new AffineTransform(1.0 / image.getWidth(), 0, 0, -1.0 / image.getHeight(), 0, 1));
		if (decoder instanceof ImageMaskDecoder) {
			// A mask is drawn as a filled shape through rc.fill, so the interpolation hint is not
			// touched and the method ends here.
			rc.fill(at.createTransformedShape(((ImageMaskDecoder) decoder).getShape()));
			return;
		}
		// Samples are not interpolated when enlarged (Interpolate false), as other viewers draw them.
		Object interpolation = rc.graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		AffineTransform device = new AffineTransform(rc.graphics.getTransform());
		device.concatenate(at);
		// A determinant of 1 or more means each sample covers at least one device pixel; a 100 by
		// 100 image drawn over 200 by 200 pixels gives 4, so nearest neighbour is used.
		if (Math.abs(device.getDeterminant()) >= 1)
			rc.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		rc.drawImage(image, at);
		if (interpolation != null)
			rc.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
	}
}
