/*
 * Builds a page showing one image, sized either by the caller or from the image's size in inches
 * at 72 points per inch. drawImage registers the image as a page resource. It then appends content
 * that saves the graphics state, sets a transform, paints the image with Do and restores the
 * state.
 */
package com.solvalio.pdf.writer;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfImageData;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.document.writer.ContentStream;
import com.solvalio.document.writer.ImageData;

import java.awt.geom.AffineTransform;

public class ImagePage extends PdfPage
{
	public ImagePage(PdfDocument doc, ImageData image, double width, double height)
	throws PdfException
	{
		super(doc, width, height);

		drawImage(image);
	}

	public ImagePage(PdfDocument doc, ImageData image)
	throws PdfException
	{
		super(doc, image.getWidthInches() * 72.0, image.getHeightInches() * 72.0);

		drawImage(image);
	}

	private void drawImage(ImageData image)
	throws PdfException
	{
		String imageName = ImageResources.add(pageDict, new PdfImageData(image));

		ContentStream contents = getContentStream();

		contents.append("q\n");

		double scaleX = 72.0 / image.getHorizontalDpi();
		double scaleY = 72.0 / image.getVerticalDpi();

		// Flips y so the origin is at the page top; the image transform's own flip cancels this,
		// so the image stands upright with its top edge on the page top. A scale of 300 at 150 dpi
		// spans 300 × 72 / 150 = 144 points.
		AffineTransform ctm = new AffineTransform(1, 0, 0, -1, 0, getMediaBox().getHeight());

		ctm.scale(scaleX, scaleY);
		ctm.concatenate(new AffineTransform(image.getScaleX(), 0, 0, -image.getScaleY(), 0, image.getScaleY()));

		contents.writeMatrix(ctm, " cm");

		contents.append("/" + imageName + " Do\nQ\n");
	}
}
