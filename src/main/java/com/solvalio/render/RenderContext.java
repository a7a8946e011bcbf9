/*
 * Carries what content parsing and drawing share: factories for this context, the optional content
 * registry, and the Graphics2D with its current paints, alphas, blend mode and soft mask. fill,
 * stroke and drawImage all go through paint. paint either draws straight onto graphics with an
 * alpha and blend composite, or draws opaquely into an offscreen layer and composites that layer
 * once; it takes the layer path under a soft mask or with a transparent shading paint. saveState
 * and restoreState pair up, and clipText applies the glyph outlines collected by addTextClip.
 */
package com.solvalio.render;

import com.solvalio.core.graphics.BlendComposite;
import com.solvalio.i.jpeg.ImageCreator;
import com.solvalio.render.color.ColorSpaceFactory;
import com.solvalio.render.core.ObjectRegistry;
import com.solvalio.render.font.FontFactory;
import com.solvalio.render.page.PageContext;
import com.solvalio.shading.PaintFactory;
import com.solvalio.shading.ShadingPaint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Stack;

/**
 * What parsing and drawing share: the factories for images, forms, fonts, patterns and color
 * spaces (each caching for this context), the document's optional content, and when drawing, the
 * graphics with the current fill and stroke paint and alpha. Its own resources are empty: content
 * is parsed with the resources given to the parser.
 */
public class RenderContext extends PageContext {
	/**
	 * While drawing into a layer, paint points this at the layer's graphics, and it always puts
	 * the target back, even when drawing fails.
	 */
	public Graphics2D graphics;

	/**
	 * Stays null unless given to a constructor, and then OptionalContent treats all content as on.
	 */
	private ObjectRegistry registry;
	private ImageCreator imageFactory = new ImageCreator();
	private FormFactory formFactory = new FormFactory();
	private FontFactory fontFactory = new FontFactory();
	private PaintFactory patternFactory = new PaintFactory();
	private ColorSpaceFactory colorSpaceFactory = new ColorSpaceFactory();

	private Paint fillPaint = Color.black;
	private Paint strokePaint = Color.black;
	private float fillAlpha = 1.0F;
	private float strokeAlpha = 1.0F;
	private String blendMode;
	private BufferedImage softMask;
	private Stack states = new Stack();
	private GeneralPath textClip;
	/** The image drawImage is drawing, and its transform. */
	private BufferedImage image;
	private AffineTransform imageTransform;

	public RenderContext() {
		// Every constructor reaches this one, so resources is always set.
		resources = new Resources(null, null);
	}

	public RenderContext(ObjectRegistry registry) {
		this();
		this.registry = registry;
	}

	public RenderContext(Graphics2D graphics) {
		this();
		this.graphics = graphics;
	}

	public RenderContext(BufferedImage image) {
		this(image.createGraphics());
	}

	public ImageCreator getImageFactory() {
		return imageFactory;
	}

	public FormFactory getFormFactory() {
		return formFactory;
	}

	public FontFactory getFontFactory() {
		return fontFactory;
	}

	public PaintFactory getPatternFactory() {
		return patternFactory;
	}

	public ColorSpaceFactory getColorSpaceFactory() {
		return colorSpaceFactory;
	}

	/**
	 * The document's optional content groups; null for a context made without a registry.
	 */
	public ObjectRegistry getOptionalContentConfig() {
		return registry;
	}

	/**
	 * Null keeps the current fill paint.
	 */
	public void setFillColor(Paint paint) {
		if (paint != null)
			fillPaint = paint;
	}

	/**
	 * Null keeps the current stroke paint.
	 */
	public void setStrokeColor(Paint paint) {
		if (paint != null)
			strokePaint = paint;
	}

	public void setFillAlpha(float alpha) {
		// Clamped into 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
		fillAlpha = Math.max(0.0F, Math.min(1.0F, alpha));
	}

	public void setStrokeAlpha(float alpha) {
		strokeAlpha = Math.max(0.0F, Math.min(1.0F, alpha));
	}

	/**
	 * The blend mode name of the ExtGState; modes that are not drawn composite as Normal.
	 */
	public void setBlendMode(String name) {
		blendMode = name;
	}

	/**
	 * The soft mask later painting is drawn through: a gray image over the device pixels, whose
	 * value is the alpha there; null for none.
	 */
	public void setSoftMask(BufferedImage mask) {
		softMask = mask;
	}

	/**
	 * Fills with the fill paint and alpha; a shading or tiling paint draws itself over the shape.
	 */
	public void fill(Shape shape) {
		fill(shape, fillPaint);
	}

	/**
	 * Fills with the paint and the fill alpha.
	 */
	public void fill(Shape shape, Paint paint) {
		paint(shape, null, paint, fillAlpha);
	}

	/**
	 * Draws an image's unit square through the transform, with the fill alpha, blend mode and soft
	 * mask.
	 */
	public void drawImage(BufferedImage image, AffineTransform at) {
		// paint checks the image field to draw this image instead of a paint; it is cleared in
		// finally so that a later fill is not drawn as the image.
		this.image = image;
		imageTransform = at;
		try {
			// The shape is the image's pixel rectangle mapped by at, the same mapping
			// graphics.drawImage applies, so a layer's bounds cover the drawn image.
			paint(at.createTransformedShape(new Rectangle(image.getWidth(), image.getHeight())), null, null, fillAlpha);
		} finally {
			this.image = null;
		}
	}

	/**
	 * Strokes with the stroke paint and alpha.
	 */
	public void stroke(Shape shape, Stroke stroke) {
		paint(shape, stroke, strokePaint, strokeAlpha);
	}

	/**
	 * Fills the shape, or strokes it when stroke is given, with the blend mode and alpha. Under a
	 * soft mask the shape is drawn into a layer over its device bounds first, and the layer's
	 * alpha is multiplied by the mask before it is composited. A shading or tiling paint with an
	 * alpha or blend mode is drawn through a layer too, since a tile draws with its own alpha.
	 */
	private void paint(Shape shape, Stroke stroke, Paint paint, float alpha) {
		// For a stroke the outline of the stroked line is used, so the bounds include the line's
		// width.
		Shape area = stroke == null ? shape : stroke.createStrokedShape(shape);
		Graphics2D target = graphics;
		Rectangle bounds = null;
		BufferedImage layer = null;
		// A layer is needed under any soft mask, and for a shading paint with an alpha below 1 or
		// a blend composite; other paints take the composite directly.
		if (softMask != null || paint instanceof ShadingPaint
				&& (alpha < 1 || composite(alpha) instanceof BlendComposite)) {
			AffineTransform device = graphics.getTransform();
			// bounds is in device pixels: the area mapped by the current transform, grown by one
			// pixel on each side.
			bounds = device.createTransformedShape(area).getBounds();
			bounds.grow(1, 1);
			// getClip is in user space, so it is mapped by the same transform before the
			// intersection.
			if (graphics.getClip() != null)
				bounds = bounds.intersection(device.createTransformedShape(graphics.getClip()).getBounds());
			if (softMask != null)
				bounds = bounds.intersection(new Rectangle(softMask.getWidth(), softMask.getHeight()));
			// When nothing is left after the intersections, nothing is drawn.
			if (bounds.isEmpty())
				return;
			layer = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
			graphics = layer.createGraphics();
			graphics.setRenderingHints(target.getRenderingHints());
			// Translating first puts device pixel (bounds.x, bounds.y) at layer pixel (0, 0): with
			// bounds.x 40, device column 40 is layer column 0. The target's own transform then
			// applies as before.
			graphics.translate(-bounds.x, -bounds.y);
			graphics.transform(target.getTransform());
			graphics.setClip(target.getClip());
		}
		try {
			// Inside a layer the painting is opaque source-over, because the alpha and blend mode
			// are applied once when the layer is composited.
			graphics.setComposite(layer == null ? composite(alpha) : AlphaComposite.SrcOver);
			if (image != null) {
				graphics.drawImage(image, imageTransform, null);
			} else if (paint instanceof ShadingPaint) {
				Shape clip = graphics.getClip();
				// The shading fills whatever is inside the clip, so the clip is narrowed to the
				// area and the previous clip is restored afterwards.
				graphics.clip(area);
				((ShadingPaint) paint).fillShape(graphics, area, graphics.getTransform());
				graphics.setClip(clip);
			} else {
				graphics.setPaint(paint);
				if (stroke == null) {
					graphics.fill(shape);
				} else {
					graphics.setStroke(stroke);
					graphics.draw(shape);
				}
			}
		} finally {
			if (layer != null) {
				graphics.dispose();
				// Runs even when drawing throws, so graphics never stays pointed at the disposed
				// layer graphics.
				graphics = target;
			}
		}
		if (layer != null) {
			if (softMask != null) {
				WritableRaster raster = layer.getRaster();
				// Band 3 of the ARGB layer is alpha, and band 0 of the mask is its gray value:
				// alpha 200 under mask 128 becomes 200 * 128 / 255 = 100.
				int[] a = raster.getSamples(0, 0, bounds.width, bounds.height, 3, (int[]) null);
				int[] m = softMask.getRaster().getSamples(bounds.x, bounds.y, bounds.width, bounds.height, 0,
						(int[]) null);
				for (int i = 0; i < a.length; i++)
					a[i] = a[i] * m[i] / 255;
				raster.setSamples(0, 0, bounds.width, bounds.height, 3, a);
			}
			AffineTransform saved = graphics.getTransform();
			// The identity transform places the layer at its device position, since the layer
			// already holds transformed drawing.
			graphics.setTransform(new AffineTransform());
			graphics.setComposite(composite(alpha));
			graphics.drawImage(layer, bounds.x, bounds.y, null);
			graphics.setTransform(saved);
		}
	}

	private Composite composite(float alpha) {
		Composite blend = BlendComposite.getInstance(blendMode, alpha);
		// A null from getInstance falls back to plain source-over with the alpha.
		return blend != null ? blend : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
	}

	/**
	 * Adds a glyph outline to the clip that the end of the text object applies.
	 */
	public void addTextClip(Shape outline) {
		if (textClip == null)
			textClip = new GeneralPath();
		// Passing false keeps each outline a separate subpath rather than joining it to the
		// previous one.
		textClip.append(outline, false);
	}

	/**
	 * Intersects the clip with the glyphs added since the last call; none leaves nothing visible.
	 */
	public void clipText() {
		graphics.clip(textClip == null ? new GeneralPath() : textClip);
		// The collected glyphs are forgotten, so the next text object starts with none.
		textClip = null;
	}

	/**
	 * Saves the transform, clip, paints, alphas, blend mode and soft mask.
	 */
	public void saveState() {
		// Graphics2D.getTransform returns a copy, and both alphas go into one float array; paints,
		// blend mode and mask are kept by reference.
		states.push(new Object[] { graphics.getTransform(), graphics.getClip(), fillPaint, strokePaint,
				new float[] { fillAlpha, strokeAlpha }, blendMode, softMask });
	}

	/**
	 * Restores what the matching saveState saved; an unmatched call does nothing.
	 */
	public void restoreState() {
		if (states.isEmpty())
			return;
		Object[] s = (Object[]) states.pop();
		graphics.setTransform((AffineTransform) s[0]);
		// A null saved clip clears the clip.
		graphics.setClip((Shape) s[1]);
		fillPaint = (Paint) s[2];
		strokePaint = (Paint) s[3];
		fillAlpha = ((float[]) s[4])[0];
		strokeAlpha = ((float[]) s[4])[1];
		blendMode = (String) s[5];
		softMask = (BufferedImage) s[6];
	}
}
