/*
 * Decodes DeviceRGB images with GrayImage's steps, using an RGB image type and three samples per
 * pixel.
 */
package com.solvalio.i.jpeg;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.operations.SoftMask;

import java.awt.image.BufferedImage;

/**
 * A DeviceRGB image, decoded when it is created, with its Decode array and its mask applied.
 */
public class RgbImage extends GrayImage {
	public RgbImage(PdfStream stream, SoftMask mask) throws PdfException {
		super(stream, BufferedImage.TYPE_INT_RGB, 3, mask);
	}
}
