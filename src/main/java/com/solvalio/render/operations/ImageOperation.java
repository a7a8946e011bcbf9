package com.solvalio.render.operations;

import com.solvalio.i.jpeg.ImageDecoder;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image drawn into the unit square of the CTM current when it was parsed, its first row at
 * the top.
 */
public class ImageOperation implements ContentOperation {
	private ImageDecoder decoder;
	private AffineTransform transform;
	private OptionalContent optionalContent;

	public ImageOperation(ImageDecoder decoder, GraphicsState state, OptionalContent oc) {
		this.decoder = decoder;
		transform = new AffineTransform(state.getTransform());
		optionalContent = oc;
	}

	public void render(RenderContext rc) {
		if (decoder == null || !decoder.isVisible() || optionalContent != null && !optionalContent.isOn())
			return;
		BufferedImage image = decoder.toImage();
		if (image == null)
			return;
		AffineTransform at = new AffineTransform(transform);
		at.concatenate(new AffineTransform(1.0 / image.getWidth(), 0, 0, -1.0 / image.getHeight(), 0, 1));
		rc.graphics.drawImage(image, at, null);
	}
}
