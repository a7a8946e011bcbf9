package com.solvalio.render;

import com.solvalio.i.jpeg.ImageCreator;
import com.solvalio.render.color.ColorSpaceFactory;
import com.solvalio.render.core.ObjectRegistry;
import com.solvalio.render.font.FontFactory;
import com.solvalio.render.page.PageContext;
import com.solvalio.shading.PaintFactory;
import com.solvalio.shading.ShadingPaint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Stack;

/**
 * What parsing and drawing share: the factories for images, forms, fonts, patterns and color
 * spaces (each caching for this context), the document's optional content, and when drawing, the
 * graphics with the current fill and stroke paint and alpha. Its own resources are empty: content
 * is parsed with the resources given to the parser.
 */
public class RenderContext extends PageContext {
	public Graphics2D graphics;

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
	private Stack states = new Stack();
	private GeneralPath textClip;

	public RenderContext() {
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
		fillAlpha = Math.max(0.0F, Math.min(1.0F, alpha));
	}

	/**
	 * The alpha images are drawn with.
	 */
	public float getFillAlpha() {
		return fillAlpha;
	}

	public void setStrokeAlpha(float alpha) {
		strokeAlpha = Math.max(0.0F, Math.min(1.0F, alpha));
	}

	/**
	 * Fills with the fill paint and alpha; a shading or tiling paint draws itself over the shape.
	 */
	public void fill(Shape shape) {
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
		if (fillPaint instanceof ShadingPaint) {
			((ShadingPaint) fillPaint).fillShape(graphics, shape, graphics.getTransform());
			return;
		}
		graphics.setPaint(fillPaint);
		graphics.fill(shape);
	}

	/**
	 * Strokes with the stroke paint and alpha.
	 */
	public void stroke(Shape shape, Stroke stroke) {
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, strokeAlpha));
		if (strokePaint instanceof ShadingPaint) {
			((ShadingPaint) strokePaint).fillShape(graphics, stroke.createStrokedShape(shape), graphics.getTransform());
			return;
		}
		graphics.setPaint(strokePaint);
		graphics.setStroke(stroke);
		graphics.draw(shape);
	}

	/**
	 * Adds a glyph outline to the clip that the end of the text object applies.
	 */
	public void addTextClip(Shape outline) {
		if (textClip == null)
			textClip = new GeneralPath();
		textClip.append(outline, false);
	}

	/**
	 * Intersects the clip with the glyphs added since the last call; none leaves nothing visible.
	 */
	public void clipText() {
		graphics.clip(textClip == null ? new GeneralPath() : textClip);
		textClip = null;
	}

	/**
	 * Saves the transform, clip, paints and alphas.
	 */
	public void saveState() {
		states.push(new Object[] { graphics.getTransform(), graphics.getClip(), fillPaint, strokePaint,
				new float[] { fillAlpha, strokeAlpha } });
	}

	/**
	 * Restores what the matching saveState saved; an unmatched call does nothing.
	 */
	public void restoreState() {
		if (states.isEmpty())
			return;
		Object[] s = (Object[]) states.pop();
		graphics.setTransform((AffineTransform) s[0]);
		graphics.setClip((Shape) s[1]);
		fillPaint = (Paint) s[2];
		strokePaint = (Paint) s[3];
		fillAlpha = ((float[]) s[4])[0];
		strokeAlpha = ((float[]) s[4])[1];
	}
}
