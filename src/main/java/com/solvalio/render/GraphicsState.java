/*
 * Holds the graphics and text state that content operators change while a stream is parsed, and
 * turns the line settings into a Java2D stroke. A save copies it with the copy constructor and a
 * restore swaps that copy back in, so operators after a save change only the new state. Text
 * positioning keeps a line matrix and a text matrix, which moveText and nextLine move together.
 */
package com.solvalio.render;

import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.GrayColorSpace;
import com.solvalio.render.font.FontBase;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;

/**
 * The parse-time graphics state: CTM, line style, pending clip, color spaces and text state.
 * The copy constructor gives an independent snapshot.
 */
public class GraphicsState {
	private AffineTransform transform = new AffineTransform();
	private float lineWidth = 1.0F;
	private int lineCap;
	private int lineJoin;
	private float miterLimit = 10.0F;
	private float[] dashArray;
	private float dashPhase;
	private String pendingClip;
	private ColorSpace fillColorSpace = GrayColorSpace.getInstance();
	private ColorSpace strokeColorSpace = GrayColorSpace.getInstance();
	private TextState textState = new TextState();

	public GraphicsState() {
	}

	public GraphicsState(GraphicsState s) {
		transform = new AffineTransform(s.transform);
		lineWidth = s.lineWidth;
		lineCap = s.lineCap;
		lineJoin = s.lineJoin;
		miterLimit = s.miterLimit;
		// The dash array and the color spaces are shared with the source, while the CTM and the
		// text state are copied, so only those two can be changed in place without touching the
		// saved state.
		dashArray = s.dashArray;
		dashPhase = s.dashPhase;
		pendingClip = s.pendingClip;
		fillColorSpace = s.fillColorSpace;
		strokeColorSpace = s.strokeColorSpace;
		textState = new TextState(s.textState);
	}

	/**
	 * The live CTM; changing it changes the state.
	 */
	public AffineTransform getTransform() {
		return transform;
	}

	/**
	 * The line style with width and dashes scaled by the CTM, for paths already mapped to page
	 * space. A zero width gives the thinnest line.
	 */
	public BasicStroke createStroke() {
		// The square root of the determinant's magnitude is the CTM's mean scale: a uniform scale
		// of 2 has determinant 4, so a width of 1 becomes 2.
		float scale = (float) Math.sqrt(Math.abs(transform.getDeterminant()));
		// Scaled widths under 0.1, zero and negative ones included, become 0.1, since BasicStroke
		// rejects a negative width.
		float width = Math.max(lineWidth * scale, 0.1F);
		float[] dash = null;
		float sum = 0;
		if (dashArray != null) {
			dash = new float[dashArray.length];
			for (int i = 0; i < dash.length; i++) {
				// Negative dash lengths are made positive, and dashes that sum to 0 give a solid
				// line, since BasicStroke rejects both.
				dash[i] = Math.abs(dashArray[i]) * scale;
				sum += dash[i];
			}
		}
		// lineCap and lineJoin pass straight through because PDF's 0, 1 and 2 match BasicStroke's
		// butt, round and square caps and miter, round and bevel joins; the miter limit is raised
		// to at least 1, the least BasicStroke accepts.
		return new BasicStroke(width, lineCap, lineJoin, Math.max(miterLimit, 1.0F), sum > 0 ? dash : null, dashPhase
				* scale);
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineCap(int lineCap) {
		this.lineCap = lineCap;
	}

	public void setLineJoin(int lineJoin) {
		this.lineJoin = lineJoin;
	}

	public void setMiterLimit(float miterLimit) {
		this.miterLimit = miterLimit;
	}

	public void setDashArray(float[] dashArray) {
		this.dashArray = dashArray;
	}

	public void setDashPhase(float dashPhase) {
		this.dashPhase = dashPhase;
	}

	public String getPendingClip() {
		return pendingClip;
	}

	public void setPendingClip(String pendingClip) {
		this.pendingClip = pendingClip;
	}

	public ColorSpace getFillColorSpace() {
		return fillColorSpace;
	}

	public void setFillColorSpace(ColorSpace fillColorSpace) {
		this.fillColorSpace = fillColorSpace;
	}

	public ColorSpace getStrokeColorSpace() {
		return strokeColorSpace;
	}

	public void setStrokeColorSpace(ColorSpace strokeColorSpace) {
		this.strokeColorSpace = strokeColorSpace;
	}

	public TextState getTextState() {
		return textState;
	}

	public void setFont(FontBase font) {
		textState.font = font;
	}

	public void setCharSpacing(double charSpacing) {
		textState.charSpacing = charSpacing;
	}

	public void setWordSpacing(double wordSpacing) {
		textState.wordSpacing = wordSpacing;
	}

	public void setHorizontalScale(double horizontalScale) {
		textState.horizontalScale = horizontalScale;
	}

	public void setLeading(double leading) {
		textState.leading = leading;
	}

	public void setRenderMode(int renderMode) {
		textState.renderMode = renderMode;
	}

	public void setRise(double rise) {
		textState.rise = rise;
	}

	public void setTextMatrix(AffineTransform textMatrix) {
		// The transform is kept as given, not copied, so later changes to it also change this
		// state.
		textState.textMatrix = textMatrix;
	}

	/**
	 * The start of the line becomes the text matrix.
	 */
	public void resetTextPosition() {
		// A copy is taken, so moving the line start later does not move the text matrix with it.
		textState.lineMatrix = new AffineTransform(textState.textMatrix);
	}

	/**
	 * Moves the start of the line by tx, ty in text space; the text matrix follows it.
	 */
	public void moveText(double tx, double ty) {
		// translate applies in text space, before the current line matrix: with a line matrix
		// scaled by 2, moveText(10, 0) moves the line start 20 units in user space.
		textState.lineMatrix.translate(tx, ty);
		textState.textMatrix = new AffineTransform(textState.lineMatrix);
	}

	public void nextLine() {
		// With a leading of 12, the line start moves down 12 text space units.
		moveText(0, -textState.leading);
	}
}
