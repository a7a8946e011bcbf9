/*
 * Implements the Java 2D drawing API on a PDF page. Every drawing call first brings the stream's
 * clip into line with this graphics' clip through applyClip. It then hands the shape, text or
 * image to the page, along with the current paint and transform. The stroke turns outlines into
 * filled shapes, and styled text and glyph vectors end up as laid-out or filled shapes. Copies
 * made with create share the page and stream but keep their own state, which is why the clip is
 * compared on every call.
 */
package com.solvalio.document;

import com.solvalio.document.writer.ContentStream;
import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.writer.FontMetricsImpl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that draws on a page: shapes, text and images become operators in the page's
 * content stream. Coordinates are top-down page space, in points. Strokes are filled as outlines;
 * the composite and XOR mode are not written.
 */
public class PageGraphics extends Graphics2D {
	/**
	 * The page and stream are shared with every copy made by create; only the fields below belong
	 * to one copy.
	 */
	private PdfPage page;
	private ContentStream stream;

	/**
	 * Maps user space to page space; the transform methods below change it in place.
	 */
	private AffineTransform transform = new AffineTransform();
	private Paint paint = Color.black;
	/**
	 * Kept apart from paint, so getColor still returns the last Color after a gradient or another
	 * Paint is set.
	 */
	private Color color = Color.black;
	private Color background = Color.white;
	private Font font = new Font("Dialog", Font.PLAIN, 12); //$NON-NLS-1$
	private Stroke stroke = new BasicStroke();
	private Composite composite = AlphaComposite.SrcOver;
	private RenderingHints hints = new RenderingHints(null);
	// the clip in page space, null for none
	private Area clip;

	/**
	 * Draws on the page, whose drawing goes to the content stream.
	 */
	PageGraphics(PdfPage page, ContentStream stream) {
		this.page = page;
		this.stream = stream;
	}

	public Graphics create() {
		PageGraphics g = new PageGraphics(page, stream);
		// The transform, hints and clip are copied, so changing them on the copy leaves this
		// graphics unchanged.
		g.transform = new AffineTransform(transform);
		g.paint = paint;
		g.color = color;
		g.background = background;
		g.font = font;
		g.stroke = stroke;
		g.composite = composite;
		g.hints = (RenderingHints) hints.clone();
		g.clip = clip == null ? null : new Area(clip);
		return g;
	}

	/**
	 * Writes this graphics' clip when the stream has another one.
	 */
	private void applyClip() throws PdfException {
		// A null clip matches only a stream with no clip; otherwise the Areas are compared with
		// equals. A copy is passed, so the page never holds this graphics' own Area.
		if (clip == null ? stream.clipArea != null : !clip.equals(stream.clipArea)) {
			page.setClip(clip == null ? null : new Area(clip));
		}
	}

	public void fill(Shape s) {
		try {
			applyClip();
		} catch (PdfException e) {
			// Graphics2D methods cannot throw checked exceptions, so a PdfException is rethrown
			// unchecked, keeping only its message.
			throw new RuntimeException(e.getMessage());
		}
		page.fillShape(s, paint, 0, 0, transform);
	}

	public void draw(Shape s) {
		// The stroke turns the outline into an area, such as a 1-point band around a line, and
		// that area is then filled with the paint.
		fill(stroke.createStrokedShape(s));
	}

	public void drawString(String str, float x, float y) {
		try {
			applyClip();
			page.drawText(str, font, paint, x, y, transform);
		} catch (PdfException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		// TextLayout lays out the styled runs and draws them back through this graphics.
		new TextLayout(iterator, getFontRenderContext()).draw(this, x, y);
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// Glyphs become their outlines at x, y and are filled as shapes, not written as text.
		fill(g.getOutline(x, y));
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		try {
			applyClip();
			page.drawImageScaled(img, x, y, width, height, bgcolor, transform, null);
		} catch (PdfException e) {
			throw new RuntimeException(e.getMessage());
		}
		// Always reports the image as drawn; the observer is never used.
		return true;
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		// Overloads without a size pass 0 for the width and height on to drawImageScaled.
		return drawImage(img, x, y, 0, 0, null, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return drawImage(img, x, y, 0, 0, bgcolor, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	/**
	 * The source rectangle is cut from the image and drawn into the destination rectangle.
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			Color bgcolor, ImageObserver observer) {
		int sw = Math.abs(sx2 - sx1);
		int sh = Math.abs(sy2 - sy1);
		// A source with zero width or zero height draws nothing.
		if (sw == 0 || sh == 0) {
			return true;
		}
		// The source part is copied into an ARGB image of its own size and then drawn into the
		// destination; for example, dx1 = 50 and dx2 = 20 give x 20 and width 30.
		BufferedImage part = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = part.createGraphics();
		g.drawImage(img, 0, 0, sw, sh, sx1, sy1, sx2, sy2, null);
		g.dispose();
		return drawImage(part, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1),
				bgcolor, observer);
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		AffineTransform saved = transform;
		// A copy is concatenated so the saved transform stays untouched, and finally restores it
		// even when drawing throws.
		transform = new AffineTransform(transform);
		transform.concatenate(xform);
		try {
			return drawImage(img, 0, 0, obs);
		} finally {
			transform = saved;
		}
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		drawImage(op == null ? img : op.filter(img, null), x, y, null);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		// Other rendered images are copied into a BufferedImage with their color model and a copy
		// of their raster.
		BufferedImage b = img instanceof BufferedImage ? (BufferedImage) img
				: new BufferedImage(img.getColorModel(), img.copyData(null), img.getColorModel().isAlphaPremultiplied(), null);
		drawImage(b, xform, null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		if (onStroke) {
			s = stroke.createStrokedShape(s);
		}
		// The shape is mapped into page space before the test, so rect is in page space; with
		// onStroke, the stroked outline is tested.
		return transform.createTransformedShape(s).intersects(rect);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		// Borrowed from a throwaway 1x1 image, since a page has no screen device.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		GraphicsConfiguration gc = g.getDeviceConfiguration();
		g.dispose();
		return gc;
	}

	public void setComposite(Composite comp) {
		composite = comp;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setPaint(Paint paint) {
		// A null paint is ignored and the current one is kept.
		if (paint != null) {
			this.paint = paint;
			if (paint instanceof Color) {
				color = (Color) paint;
			}
		}
	}

	public Paint getPaint() {
		return paint;
	}

	public void setColor(Color c) {
		if (c != null) {
			color = c;
			paint = c;
		}
	}

	public Color getColor() {
		return color;
	}

	public void setStroke(Stroke s) {
		stroke = s;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		hints.put(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	public void setRenderingHints(Map hints) {
		// Replaces all hints, unlike addRenderingHints, which merges into the current ones.
		this.hints = new RenderingHints(null);
		this.hints.putAll(hints);
	}

	public void addRenderingHints(Map hints) {
		this.hints.putAll(hints);
	}

	public RenderingHints getRenderingHints() {
		// Returns a copy, so callers cannot change this graphics' hints.
		return (RenderingHints) hints.clone();
	}

	public void translate(int x, int y) {
		// All transform calls concatenate onto the current transform, so they act in the current
		// user space.
		transform.translate(x, y);
	}

	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

	public void rotate(double theta) {
		transform.rotate(theta);
	}

	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	public void setTransform(AffineTransform tx) {
		// Copied both ways, so no outside object shares the transform.
		transform = new AffineTransform(tx);
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public void setBackground(Color color) {
		background = color;
	}

	public Color getBackground() {
		return background;
	}

	public void clip(Shape s) {
		if (s == null) {
			return;
		}
		// The shape is mapped into page space now, so later transform changes do not move the
		// clip; it is then intersected with any existing clip.
		Area a = new Area(transform.createTransformedShape(s));
		if (clip != null) {
			a.intersect(clip);
		}
		clip = a;
	}

	public FontRenderContext getFontRenderContext() {
		// Identity transform with antialiasing and fractional metrics on; getFontMetrics measures
		// with it too.
		return new FontRenderContext(new AffineTransform(), true, true);
	}

	public void setPaintMode() {
	}

	public void setXORMode(Color c1) {
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		if (font != null) {
			this.font = font;
		}
	}

	public FontMetrics getFontMetrics(Font f) {
		return new FontMetricsImpl(f, getFontRenderContext());
	}

	public Rectangle getClipBounds() {
		Shape c = getClip();
		return c == null ? null : c.getBounds();
	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	/**
	 * The clip in the current user space.
	 */
	public Shape getClip() {
		if (clip == null) {
			return null;
		}
		try {
			// The stored page-space clip is mapped back through the inverse of the current
			// transform; a transform that cannot be inverted gives null.
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public void setClip(Shape s) {
		// Replaces the clip outright, in page space; null removes it.
		clip = s == null ? null : new Area(transform.createTransformedShape(s));
	}

	/**
	 * Content already written cannot be copied; nothing is drawn.
	 */
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Double(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height) {
		Paint saved = paint;
		// The background is filled by swapping it in as the paint for one fillRect, after which
		// the paint is restored.
		paint = background;
		fillRect(x, y, width, height);
		paint = saved;
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Double(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Double(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		draw(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// PIE closes the filled arc to its centre, while drawArc strokes an OPEN arc.
		fill(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// Fewer than one point draws nothing; a single point gives a path with no segments.
		if (nPoints < 1) {
			return;
		}
		Path2D.Double p = new Path2D.Double();
		p.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++) {
			p.lineTo(xPoints[i], yPoints[i]);
		}
		draw(p);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	/**
	 * Nothing to release, since the page and stream are shared with other copies.
	 */
	public void dispose() {
	}
}
