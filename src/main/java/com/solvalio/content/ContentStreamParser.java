/*
 * Turns a page or form content stream into a list of drawing operations that a renderer replays
 * later. parse tokenizes the bytes and pushes operands onto a local stack; each operator is
 * dispatched by name to a handler that pops its operands, updates the current entry of the
 * graphics-state stack, and may return an operation to append. The current path, the pending clip
 * kept in the graphics state, and the active optional-content group are carried between operators,
 * so path construction must precede painting and BDC must precede the content it marks. Inline
 * images are read directly from the byte input between the ID and EI keywords.
 */
package com.solvalio.content;

import com.solvalio.pdf.PdfException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.EndOfContent;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.core.util.ByteBuffer;
import com.solvalio.core.io.ByteVectorInput;
import com.solvalio.pdf.util.GeometryUtil;
import com.solvalio.core.io.PeekableInput;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.color.CmykColorSpace;
import com.solvalio.render.color.GrayColorSpace;
import com.solvalio.render.color.PatternColorSpace;
import com.solvalio.render.color.RgbColorSpace;
import com.solvalio.render.FormObject;
import com.solvalio.render.GraphicsStateStack;
import com.solvalio.render.ParseContext;
import com.solvalio.render.RenderContext;
import com.solvalio.render.Resources;
import com.solvalio.shading.ShadingFactory;
import com.solvalio.shading.ShadingPaint;
import com.solvalio.shading.TilingPattern;
import com.solvalio.render.operations.BlendMode;
import com.solvalio.render.operations.CompositeOperation;
import com.solvalio.render.operations.ContentOperation;
import com.solvalio.render.operations.FillAlphaOperation;
import com.solvalio.render.operations.FillColorOperation;
import com.solvalio.render.operations.FormOperation;
import com.solvalio.render.operations.ImageOperation;
import com.solvalio.render.operations.MarkedContentBegin;
import com.solvalio.render.operations.MarkedContentEnd;
import com.solvalio.render.operations.NamedPath;
import com.solvalio.render.operations.PathPaintOperation;
import com.solvalio.render.operations.PatternFillOperation;
import com.solvalio.render.operations.RestoreState;
import com.solvalio.render.operations.SaveState;
import com.solvalio.render.operations.ShadingOperation;
import com.solvalio.render.operations.ShowTextArrayOperation;
import com.solvalio.render.operations.ShowTextOperation;
import com.solvalio.render.operations.SoftMask;
import com.solvalio.render.operations.StrokeAlphaOperation;
import com.solvalio.render.operations.StrokeColorOperation;
import com.solvalio.render.operations.TextClip;
import com.solvalio.render.operations.EndText;
import com.solvalio.render.operations.Type3GlyphOperation;
import com.solvalio.render.OptionalContent;
import com.solvalio.core.graphics.SoftMaskData;
import com.solvalio.core.graphics.BlendModeNames;
import com.solvalio.license.LicenseValidator;
import com.solvalio.render.font.FontBase;
import com.solvalio.render.font.FontFactory;
import com.solvalio.i.jpeg.ImageDecoder;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.IllegalPathStateException;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

/**
 * Holds parser state between operators, so one instance should parse one content stream at a time;
 * operations keeps accumulating across parse calls because nothing here clears it.
 */
public class ContentStreamParser {
	/**
	 * Looked up by name for fonts, XObjects, shadings, patterns, ExtGStates and marked-content
	 * properties.
	 */
	protected Resources resources;
	protected RenderContext renderContext;
	/**
	 * Created anew at the start of each parse call, so state set by an earlier stream does not
	 * carry over.
	 */
	private GraphicsStateStack graphicsStateStack;
	/**
	 * Raw Vector of ContentOperation objects, in stream order; parse appends each non-null handler
	 * result, and handleColor may also append directly.
	 */
	private Vector operations;
	/**
	 * Path under construction in untransformed coordinates; null means no path is open, which
	 * paintPath uses to skip painting.
	 */
	private GeneralPath currentPath;
	/**
	 * Set by BDC with the OC tag and cleared by EMC; every image, path, text and form operation
	 * created in between records it.
	 */
	private OptionalContent optionalContentGroup;

	/**
	 * Dispatch tables keyed by operator name; handleOperator tests them in a fixed order and picks
	 * the first set that contains the name.
	 */
	public static final HashSet colorOperators = new HashSet();
	private static final HashSet pathPaintOperators;
	private static final HashSet pathConstructionOperators;
	private static final HashSet graphicsStateOperators;
	/**
	 * Besides the glyph metrics operators d0 and d1, this set also routes BX, EX and sh to
	 * handleType3.
	 */
	private static final HashSet type3Operators;
	private static final HashSet textOperators;
	private static final HashSet xObjectOperators;
	private static final HashSet markedContentOperators;
	private static final HashSet inlineImageOperators;

	static {
		colorOperators.add("cs");
		colorOperators.add("CS");
		colorOperators.add("sc");
		colorOperators.add("scn");
		colorOperators.add("SC");
		colorOperators.add("SCN");
		colorOperators.add("g");
		colorOperators.add("G");
		colorOperators.add("rg");
		colorOperators.add("RG");
		colorOperators.add("k");
		colorOperators.add("K");

		pathPaintOperators = new HashSet();
		pathPaintOperators.add("S");
		pathPaintOperators.add("s");
		pathPaintOperators.add("F");
		pathPaintOperators.add("f");
		pathPaintOperators.add("f*");
		pathPaintOperators.add("B*");
		pathPaintOperators.add("b*");
		pathPaintOperators.add("B");
		pathPaintOperators.add("b");
		pathPaintOperators.add("n");

		pathConstructionOperators = new HashSet();
		pathConstructionOperators.add("m");
		pathConstructionOperators.add("l");
		pathConstructionOperators.add("c");
		pathConstructionOperators.add("v");
		pathConstructionOperators.add("y");
		pathConstructionOperators.add("re");
		pathConstructionOperators.add("h");
		pathConstructionOperators.add("W");
		pathConstructionOperators.add("W*");

		graphicsStateOperators = new HashSet();
		graphicsStateOperators.add("Q");
		graphicsStateOperators.add("q");
		graphicsStateOperators.add("cm");
		graphicsStateOperators.add("w");
		graphicsStateOperators.add("J");
		graphicsStateOperators.add("j");
		graphicsStateOperators.add("M");
		graphicsStateOperators.add("d");
		graphicsStateOperators.add("ri");
		graphicsStateOperators.add("i");
		graphicsStateOperators.add("gs");

		type3Operators = new HashSet();
		type3Operators.add("d0");
		type3Operators.add("d1");
		type3Operators.add("BX");
		type3Operators.add("EX");
		type3Operators.add("sh");

		textOperators = new HashSet();
		textOperators.add("BT");
		textOperators.add("ET");
		textOperators.add("Td");
		textOperators.add("TD");
		textOperators.add("Tm");
		textOperators.add("T*");
		textOperators.add("Tc");
		textOperators.add("Tw");
		textOperators.add("Tz");
		textOperators.add("TL");
		textOperators.add("Tf");
		textOperators.add("Tr");
		textOperators.add("Ts");
		textOperators.add("Tj");
		textOperators.add("'");
		textOperators.add("\"");
		textOperators.add("TJ");

		xObjectOperators = new HashSet();
		xObjectOperators.add("Do");

		markedContentOperators = new HashSet();
		markedContentOperators.add("BMC");
		markedContentOperators.add("BDC");
		markedContentOperators.add("EMC");
		markedContentOperators.add("DP");
		markedContentOperators.add("MP");

		inlineImageOperators = new HashSet();
		inlineImageOperators.add("EI");
	}

	/**
	 * Only stores collaborators; the graphics-state stack is built later in parse because it needs
	 * the ParseContext.
	 */
	public ContentStreamParser(Resources resources, RenderContext renderContext) {
		this.resources = resources;
		this.renderContext = renderContext;
		operations = new Vector();
	}

	/**
	 * Returns the live list rather than a copy, so callers see operations added by later parse
	 * calls.
	 */
	public Vector getOperations() {
		return operations;
	}

	/**
	 * Operands and the open-bracket markers share one stack: "[" and "<<" markers stay on it until
	 * the matching "]" or ">>" collapses everything above them into one array or dictionary
	 * object. Leftover operands are not cleared between operators, except by sc/scn.
	 */
	public void parse(Vector vector, ParseContext parseContext) throws PdfException {
		graphicsStateStack = new GraphicsStateStack(parseContext);
		Stack stack = new Stack();
		PeekableInput reader = new PeekableInput(new ByteVectorInput(vector));
		PdfObject obj = ObjectParser.readToken(reader, null);
		while (!(obj instanceof EndOfContent)) {
			if (!(obj instanceof Operator)) {
				stack.push(obj);
			} else if (obj.isKeyword("[") || obj.isKeyword("<<")) {
				stack.push(obj);
			} else if (obj.isKeyword("]")) {
				stack.push(readArray(stack));
			} else if (obj.isKeyword(">>")) {
				stack.push(readDictionary(stack));
			} else if (obj.isKeyword("BI")) {
				stack.push(new Operator("<<"));
			} else if (obj.isKeyword("ID")) {
				// Reads the image bytes directly from the same reader, consuming data up to and
				// including the EI keyword, so parsing resumes after the image.
				PdfStream dictionary = readInlineImage(stack, reader);
				ImageDecoder decoder = renderContext.getImageFactory().createImage(dictionary, resources,
						renderContext);

				operations.add(new ImageOperation(decoder, graphicsStateStack.current(), optionalContentGroup));
			} else {
				// Handlers return null for operators that only change state; those add nothing to
				// the list.
				ContentOperation operation = handleOperator((Operator) obj, stack);
				if (operation != null)
					operations.add(operation);
			}
			obj = ObjectParser.readToken(reader, null);
		}
	}

	/**
	 * Graphics-state names are checked before path names, and path construction always ends with
	 * null because it only changes currentPath. Any name in no set throws, except "%%EOF", which
	 * is ignored.
	 */
	protected ContentOperation handleOperator(Operator operator, Stack stack) throws PdfException {
		String name = operator.getName();
		if (graphicsStateOperators.contains(name))
			return handleGraphicsState(operator, stack);
		if (pathConstructionOperators.contains(name)) {
			handlePath(operator, stack);
		} else if (pathPaintOperators.contains(name)) {
			// The path is transformed with the matrix in force at the moment of painting, not when
			// its points were added.
			return paintPath(operator, stack, graphicsStateStack.current().getTransform());
		} else if (colorOperators.contains(name)) {
			return handleColor(operator, stack);
		} else if (textOperators.contains(name)) {
			return handleText(operator, stack);
		} else if (xObjectOperators.contains(name)) {
			return handleXObject(operator, stack);
		} else if (type3Operators.contains(name)) {
			return handleType3(operator, stack);
		} else if (markedContentOperators.contains(name)) {
			return handleMarkedContent(operator, stack);
		} else if (inlineImageOperators.contains(name)) {
			return handleInlineImage(operator, stack);
		} else if (!operator.isKeyword("%%EOF"))
			throw new PdfException(new StringBuffer().append("Unrecognized command: ").append(operator.getName())
					.toString());
		return null;
	}

	/**
	 * BMC pops its tag and BDC pops a property operand and then a tag. Only BDC with the OC tag
	 * changes state: the properties come inline as a dictionary or as a name looked up in the
	 * resources. A name with no matching entry leaves the group unchanged, and BDC itself returns
	 * no operation.
	 */
	private ContentOperation handleMarkedContent(Operator operator, Stack stack) throws PdfException {
		if (operator.isKeyword("BMC")) {
			PdfName name = (PdfName) stack.pop();
			return new MarkedContentBegin(name.getName(), graphicsStateStack.current());
		}
		if (operator.isKeyword("BDC")) {
			PdfObject second = (PdfObject) stack.pop();
			PdfObject first = (PdfObject) stack.pop();
			if (first.isName("OC")) {
				PdfDictionary value = null;
				if (second instanceof PdfDictionary) {
					value = (PdfDictionary) second;
				} else if (second instanceof PdfName) {
					value = resources.getProperty(((PdfName) second).getName());
				}
				if (value != null)
					optionalContentGroup = new OptionalContent(value, renderContext.getOptionalContentConfig());
			}
			return null;
		}
		if (operator.isKeyword("EMC")) {
			// Clears the group on any EMC, whichever marked section it closes.
			optionalContentGroup = null;
			return new MarkedContentEnd();
		}
		// DP has a tag and properties, MP only a tag; both are popped and dropped so they do not
		// linger on the stack.
		if (operator.isKeyword("DP")) {
			stack.pop();
			stack.pop();
			return null;
		}

		if (operator.isKeyword("MP")) {
			stack.pop();
			return null;
		}
		throw new PdfException(new StringBuffer().append("Unrecognized marked content command: ").append(
				operator.getName()).toString());
	}

	/**
	 * d0 takes "wx wy" and d1 takes "wx wy llx lly urx ury"; operands are popped in reverse.
	 * Worked d1 example: "500 0 10 -20 490 700 d1" yields width 500 and bounds x=10, y=-20, w=480,
	 * h=720, and wy is discarded.
	 */
	private ContentOperation handleType3(Operator operator, Stack stack) throws PdfException {
		if (operator.isKeyword("d0")) {
			stack.pop();
			double glyphWidth = GeometryUtil.toDouble(stack.pop());
			return new Type3GlyphOperation(glyphWidth);
		}
		if (operator.isKeyword("d1")) {
			double boundsYLimit = GeometryUtil.toDouble(stack.pop());
			double boundsXLimit = GeometryUtil.toDouble(stack.pop());
			double boundsY = GeometryUtil.toDouble(stack.pop());
			double boundsX = GeometryUtil.toDouble(stack.pop());
			stack.pop();
			double glyphWidth = GeometryUtil.toDouble(stack.pop());
			Rectangle2D.Double bounds = new Rectangle2D.Double(boundsX, boundsY, boundsXLimit - boundsX, boundsYLimit
					- boundsY);
			return new Type3GlyphOperation(glyphWidth, bounds);
		}

		// Compatibility section markers need no action.
		if (operator.isKeyword("BX"))
			return null;
		if (operator.isKeyword("EX"))
			return null;
		// sh paints a named shading across the current clip; a missing shading resource is a hard
		// error, unlike a missing XObject.
		if (operator.isKeyword("sh")) {
			PdfName shadeName = (PdfName) stack.pop();
			PdfDictionary shading = resources.getShading(shadeName.getName());
			if (shading == null)
				throw new PdfException("Missing Shading dictionary.");
			AffineTransform current = graphicsStateStack.current().getTransform();
			ShadingPaint paint = ShadingFactory.createWithMatrix(shading, renderContext, current);
			return new ShadingOperation(paint);
		}
		throw new PdfException(new StringBuffer().append("Unrecognized type 3 command: ").append(operator.toString())
				.toString());
	}

	/**
	 * Tf operands are "name size", so the size is popped first. A name not in the font resources
	 * is passed to the static factory by name, and if that yields nothing a fallback font labelled
	 * with the missing name is used so text still renders.
	 */
	private void setFont(Operator command, Stack stack) throws PdfException {
		float fontSize = GeometryUtil.toFloat(stack.pop());
		PdfName fontRef = (PdfName) stack.pop();
		PdfDictionary fontDict = resources.getFont(fontRef.getName());
		if (fontDict == null) {
			FontBase font = FontFactory.createFont(fontRef.getName(), fontSize);
			if (font == null)
				font = FontFactory.createFallbackFont(fontSize, "Missing Font: " + fontRef);
			graphicsStateStack.current().setFont(font);
		} else {
			FontBase font = renderContext.getFontFactory().createFont(fontDict, fontSize, renderContext, resources);
			graphicsStateStack.current().setFont(font);
		}
	}

	/**
	 * q and Q emit operations so the renderer can mirror the save and restore; every other
	 * operator here changes the current state and returns null.
	 */
	private ContentOperation handleGraphicsState(Operator operator, Stack stack) throws PdfException {
		if (operator.isKeyword("q")) {
			graphicsStateStack.save();
			return new SaveState();
		}
		if (operator.isKeyword("Q")) {
			graphicsStateStack.restore();
			return new RestoreState();
		}
		if (operator.isKeyword("cm")) {
			// cm operands "a b c d e f" arrive in that order, so they are popped in reverse. The
			// new matrix is concatenated onto the current transform, which puts it before the
			// existing mapping as PDF requires.
			double f = GeometryUtil.toDouble(stack.pop());
			double e = GeometryUtil.toDouble(stack.pop());
			double d = GeometryUtil.toDouble(stack.pop());
			double c = GeometryUtil.toDouble(stack.pop());
			double b = GeometryUtil.toDouble(stack.pop());
			double a = GeometryUtil.toDouble(stack.pop());
			AffineTransform transform = new AffineTransform(a, b, c, d, e, f);
			graphicsStateStack.current().getTransform().concatenate(transform);
			return null;
		}
		if (operator.isKeyword("w")) {
			setLineWidth(GeometryUtil.toFloat(stack.pop()));
			return null;
		}

		if (operator.isKeyword("J")) {
			setLineCap(GeometryUtil.toInt(stack.pop()));
			return null;
		}
		if (operator.isKeyword("j")) {
			setLineJoin(GeometryUtil.toInt(stack.pop()));
			return null;
		}
		if (operator.isKeyword("M")) {
			setMiterLimit(GeometryUtil.toFloat(stack.pop()));
			return null;
		}
		if (operator.isKeyword("d")) {
			// The dash array is pushed before the phase, so the phase comes off the stack first.
			setDash(GeometryUtil.toFloat(stack.pop()), (PdfArray) stack.pop());
			return null;
		}
		if (operator.isKeyword("gs"))
			return handleExtGState(operator, stack);
		// Rendering intent and flatness are accepted, but their operands are only popped so they
		// do not remain on the stack.
		if (operator.isKeyword("ri")) {
			stack.pop();
			return null;
		}
		if (operator.isKeyword("i")) {
			stack.pop();
			return null;
		}
		throw new PdfException(new StringBuffer().append("Unrecognized command: ").append(operator.getName())
				.toString());
	}

	/**
	 * An empty array means a solid line, stored as a null dash with phase 0. Example: "[3 2] 1 d"
	 * stores dash {3, 2} and phase 1.
	 */
	private void setDash(float phase, PdfArray array) throws PdfException {
		if (array.size() > 0) {
			float[] dash = new float[array.size()];
			for (int i = 0; i < array.size(); i++)
				dash[i] = GeometryUtil.toFloat(array.get(i));

			graphicsStateStack.current().setDashArray(dash);
			graphicsStateStack.current().setDashPhase(phase);
		} else {
			graphicsStateStack.current().setDashArray(null);
			graphicsStateStack.current().setDashPhase(0.0F);
		}
	}

	private void setLineWidth(float f) {
		graphicsStateStack.current().setLineWidth(f);
	}

	private void setMiterLimit(float f) {
		graphicsStateStack.current().setMiterLimit(f);
	}

	/**
	 * Values 0 and 1 are kept; every other value, including negative ones, becomes 2, so "5 J"
	 * sets cap 2.
	 */
	private void setLineCap(int cap) {
		if (cap == 0)
			graphicsStateStack.current().setLineCap(0);
		else if (cap == 1)
			graphicsStateStack.current().setLineCap(1);
		else
			graphicsStateStack.current().setLineCap(2);
	}

	/**
	 * Same mapping as the line cap: 0 and 1 pass through, anything else becomes 2.
	 */
	private void setLineJoin(int join) {
		if (join == 0)
			graphicsStateStack.current().setLineJoin(0);
		else if (join == 1)
			graphicsStateStack.current().setLineJoin(1);
		else
			graphicsStateStack.current().setLineJoin(2);
	}

	/**
	 * Expects the operand on top of the stack to be an already built PdfStream holding the image
	 * dictionary and data.
	 */
	private ContentOperation handleInlineImage(Operator operator, Stack stack) throws PdfException {
		if (operator.isKeyword("EI")) {
			PdfStream image = (PdfStream) stack.pop();
			ImageDecoder decoder = renderContext.getImageFactory().createImage(image, resources, renderContext);
			return new ImageOperation(decoder, graphicsStateStack.current(), optionalContentGroup);
		}
		throw new PdfException(new StringBuffer().append("Unrecognized inline image command: ").append(operator)
				.toString());
	}

	/**
	 * A missing resource is logged and skipped instead of aborting the page. Image and Form
	 * subtypes produce operations, and PS is ignored. Any other subtype throws only in debug mode
	 * and returns null otherwise.
	 */
	private ContentOperation handleXObject(Operator operator, Stack stack) throws PdfException {
		PdfName resourceName = (PdfName) stack.pop();
		PdfDictionary xObjectDict = resources.getXObject(resourceName.getName());
		if (xObjectDict == null)
			LicenseValidator.debugLog(new StringBuffer().append("Missing Resource: ").append(resourceName.getName())
					.toString());
		else {
			if (xObjectDict.get("Subtype").isName("Image")) {
				ImageDecoder decoder = renderContext.getImageFactory().loadImage((PdfStream) xObjectDict, resources,
						renderContext);
				return new ImageOperation(decoder, graphicsStateStack.current(), optionalContentGroup);
			}
			if (xObjectDict.get("Subtype").isName("Form")) {
				FormObject form = renderContext.getFormFactory().createForm((PdfStream) xObjectDict, renderContext,
						graphicsStateStack.current(), resources);
				// The form gets the transform in effect at the Do, so it is placed relative to the
				// caller's coordinate system.
				return new FormOperation(form, graphicsStateStack.current().getTransform(), optionalContentGroup);
			}
			if (xObjectDict.get("Subtype").isName("PS"))
				return null;
			if (LicenseValidator.isDebug())
				throw new PdfException(new StringBuffer().append("Unsupported XObject type: ").append(
						xObjectDict.get("Subtype")).toString());
		}
		return null;
	}

	/**
	 * The first construction operator of a path opens it and drops any pending clip left from
	 * before; a lone "h" with no open path is ignored. Operands are popped before each java.awt
	 * call, so if a call throws IllegalPathStateException the operands are still consumed, and the
	 * operator is only logged.
	 */
	private void handlePath(Operator operator, Stack stack) throws PdfException {
		if (currentPath == null) {
			if (operator.isKeyword("h"))
				return;
			currentPath = new GeneralPath();
			graphicsStateStack.current().setPendingClip(null);
		}
		try {
			if (operator.isKeyword("m")) {
				float y = GeometryUtil.toFloat(stack.pop());
				float x = GeometryUtil.toFloat(stack.pop());
				currentPath.moveTo(x, y);
			} else if (operator.isKeyword("l")) {
				float y = GeometryUtil.toFloat(stack.pop());
				float x = GeometryUtil.toFloat(stack.pop());
				currentPath.lineTo(x, y);
			} else if (operator.isKeyword("c")) {
				float y3 = GeometryUtil.toFloat(stack.pop());
				float x3 = GeometryUtil.toFloat(stack.pop());
				float y2 = GeometryUtil.toFloat(stack.pop());
				float x2 = GeometryUtil.toFloat(stack.pop());
				float y1 = GeometryUtil.toFloat(stack.pop());
				float x1 = GeometryUtil.toFloat(stack.pop());
				currentPath.curveTo(x1, y1, x2, y2, x3, y3);
			} else if (operator.isKeyword("v")) {
				float y3 = GeometryUtil.toFloat(stack.pop());
				float x3 = GeometryUtil.toFloat(stack.pop());
				float y2 = GeometryUtil.toFloat(stack.pop());
				float x2 = GeometryUtil.toFloat(stack.pop());
				// In "v" the first control point equals the current point, so only the second
				// control point and end point are operands.
				currentPath.curveTo((float) currentPath.getCurrentPoint().getX(), (float) currentPath.getCurrentPoint()
						.getY(), x2, y2, x3, y3);
			} else if (operator.isKeyword("y")) {
				float y3 = GeometryUtil.toFloat(stack.pop());
				float x3 = GeometryUtil.toFloat(stack.pop());
				float y2 = GeometryUtil.toFloat(stack.pop());
				float x2 = GeometryUtil.toFloat(stack.pop());
				// In "y" the second control point equals the end point, so x3, y3 are passed
				// twice.
				currentPath.curveTo(x2, y2, x3, y3, x3, y3);
			} else if (operator.isKeyword("h"))
				currentPath.closePath();
			else if (operator.isKeyword("re")) {
				// Builds a closed rectangle with its own moveTo; a negative width or height simply
				// draws it in the other direction. Example: "10 20 30 40 re" gives corners
				// (10,20), (40,20), (40,60), (10,60).
				float height = GeometryUtil.toFloat(stack.pop());
				float width = GeometryUtil.toFloat(stack.pop());
				float y = GeometryUtil.toFloat(stack.pop());
				float x = GeometryUtil.toFloat(stack.pop());
				currentPath.moveTo(x, y);
				currentPath.lineTo(x + width, y);
				currentPath.lineTo(x + width, y + height);
				currentPath.lineTo(x, y + height);
				currentPath.closePath();
			} else if (operator.isKeyword("W"))
				graphicsStateStack.current().setPendingClip(operator.getName());
			else if (operator.isKeyword("W*"))
				graphicsStateStack.current().setPendingClip(operator.getName());
			else
				throw new PdfException(new StringBuffer().append("Unrecognized path command: ").append(
						operator.getName()).toString());
		} catch (IllegalPathStateException ex) {
			LicenseValidator.debugLog(ex.getMessage());
		}
	}

	/**
	 * Painting always ends the path and consumes any pending clip, even for "n". Without a clip,
	 * "n" returns null and nothing is drawn.
	 */
	private ContentOperation paintPath(Operator action, Stack stack, AffineTransform matrix) throws PdfException {
		if (currentPath == null)
			return null;
		GeneralPath path = new GeneralPath(matrix.createTransformedShape(currentPath));
		currentPath = null;
		NamedPath clipPath = null;
		String pendingClip = graphicsStateStack.current().getPendingClip();
		graphicsStateStack.current().setPendingClip(null);
		if (pendingClip != null)
			clipPath = new NamedPath(path, pendingClip);

		if (action.isKeyword("n"))
			return clipPath;
		PathPaintOperation paintOperation = new PathPaintOperation(path, action, graphicsStateStack.current(),
				optionalContentGroup);

		if (clipPath == null)
			return paintOperation;
		CompositeOperation retval = new CompositeOperation();
		// The paint comes before the clip so the new clip takes effect only after this path has
		// been painted, as PDF specifies.
		retval.add(paintOperation);
		retval.add(clipPath);
		return retval;
	}

	private ContentOperation handleText(Operator operator, Stack stack) throws PdfException {
		// BT starts a text object with an identity text matrix and a reset text position.
		if (operator.isKeyword("BT")) {
			graphicsStateStack.current().setTextMatrix(new AffineTransform());
			graphicsStateStack.current().resetTextPosition();
			return null;
		}
		if (operator.isKeyword("ET")) {
			// With a clipping render mode the text object ends with a clip operation instead of a
			// plain end marker.
			if (graphicsStateStack.current().getTextState().isClipping())
				return new TextClip();
			return new EndText();
		}
		if (operator.isKeyword("Td")) {
			double ty = GeometryUtil.toDouble(stack.pop());
			double tx = GeometryUtil.toDouble(stack.pop());
			graphicsStateStack.current().moveText(tx, ty);
			return null;
		}
		if (operator.isKeyword("TD")) {
			double ty = GeometryUtil.toDouble(stack.pop());
			double tx = GeometryUtil.toDouble(stack.pop());
			// TD also sets the leading to the negated y offset, so "0 -14 TD" sets leading 14 for
			// later T* and quote operators.
			graphicsStateStack.current().setLeading(-ty);
			graphicsStateStack.current().moveText(tx, ty);
			return null;
		}
		if (operator.isKeyword("Tc")) {
			graphicsStateStack.current().setCharSpacing(GeometryUtil.toDouble(stack.pop()));
			return null;
		}
		if (operator.isKeyword("Tw")) {
			graphicsStateStack.current().setWordSpacing(GeometryUtil.toDouble(stack.pop()));
			return null;
		}
		if (operator.isKeyword("Tz")) {
			// Tz is a percentage; "50 Tz" stores a horizontal scale of 0.5.
			graphicsStateStack.current().setHorizontalScale(GeometryUtil.toDouble(stack.pop()) / 100.0D);
			return null;
		}
		if (operator.isKeyword("TL")) {
			graphicsStateStack.current().setLeading(GeometryUtil.toDouble(stack.pop()));
			return null;
		}
		if (operator.isKeyword("Tf")) {
			setFont(operator, stack);
			return null;
		}
		if (operator.isKeyword("Tr")) {
			graphicsStateStack.current().setRenderMode(GeometryUtil.toInt(stack.pop()));
			return null;
		}
		if (operator.isKeyword("Ts")) {
			graphicsStateStack.current().setRise(GeometryUtil.toDouble(stack.pop()));
			return null;
		}
		if (operator.isKeyword("Tj")) {
			PdfString text = (PdfString) stack.pop();
			return new ShowTextOperation(text.getValue(), graphicsStateStack.current(), optionalContentGroup);
		}
		if (operator.isKeyword("'")) {
			PdfString text = (PdfString) stack.pop();
			graphicsStateStack.current().nextLine();
			return new ShowTextOperation(text.getValue(), graphicsStateStack.current(), optionalContentGroup);
		}
		// The operands are "aw ac string", so after the string the character spacing comes off the
		// stack before the word spacing. Both are stored before the line advance so the shown text
		// uses them.
		if (operator.isKeyword("\"")) {
			PdfString text = (PdfString) stack.pop();
			double charSpacing = GeometryUtil.toDouble(stack.pop());
			double wordSpacing = GeometryUtil.toDouble(stack.pop());
			graphicsStateStack.current().setWordSpacing(wordSpacing);
			graphicsStateStack.current().setCharSpacing(charSpacing);
			graphicsStateStack.current().nextLine();
			return new ShowTextOperation(text.getValue(), graphicsStateStack.current(), optionalContentGroup);
		}
		if (operator.isKeyword("TJ")) {
			PdfArray text = (PdfArray) stack.pop();
			// The array of strings and kerning numbers is passed through unchanged for the
			// operation to interpret.
			return new ShowTextArrayOperation(text, graphicsStateStack.current(), optionalContentGroup);
		}
		if (operator.isKeyword("Tm")) {
			double f = GeometryUtil.toDouble(stack.pop());
			double e = GeometryUtil.toDouble(stack.pop());
			double d = GeometryUtil.toDouble(stack.pop());
			double c = GeometryUtil.toDouble(stack.pop());
			double b = GeometryUtil.toDouble(stack.pop());
			double a = GeometryUtil.toDouble(stack.pop());
			// Tm replaces the text matrix rather than concatenating it, and resets the position.
			graphicsStateStack.current().setTextMatrix(new AffineTransform(a, b, c, d, e, f));
			graphicsStateStack.current().resetTextPosition();
			return null;
		}
		if (operator.isKeyword("T*")) {
			graphicsStateStack.current().nextLine();
			return null;
		}
		throw new PdfException(new StringBuffer().append("Unrecognized text command: ").append(operator).toString());
	}

	/**
	 * Handles fill operators (lowercase) and stroke operators (uppercase) in pairs. The device
	 * operators rg, g and k also switch the matching color space before emitting a color.
	 */
	private ContentOperation handleColor(Operator operator, Stack stack) throws PdfException {
		if (operator.isKeyword("rg") || operator.isKeyword("RG")) {
			// RGB and gray components are clamped to [0, 1] before building a java.awt Color,
			// which rejects values outside that range; "1.5 0 0 rg" yields full red. CMYK
			// components are handed to the color space unclamped.
			float blue = Math.max(0.0F, Math.min(1.0F, GeometryUtil.toFloat(stack.pop())));
			float green = Math.max(0.0F, Math.min(1.0F, GeometryUtil.toFloat(stack.pop())));
			float red = Math.max(0.0F, Math.min(1.0F, GeometryUtil.toFloat(stack.pop())));
			Color color = new Color(red, green, blue);
			if (operator.isKeyword("rg")) {
				graphicsStateStack.current().setFillColorSpace(RgbColorSpace.getInstance());
				return new FillColorOperation(color);
			}
			graphicsStateStack.current().setStrokeColorSpace(RgbColorSpace.getInstance());
			return new StrokeColorOperation(color);
		}

		if (operator.isKeyword("k") || operator.isKeyword("K")) {
			float k = GeometryUtil.toFloat(stack.pop());
			float y = GeometryUtil.toFloat(stack.pop());
			float m = GeometryUtil.toFloat(stack.pop());
			float c = GeometryUtil.toFloat(stack.pop());
			Color color = CmykColorSpace.getInstance().toColor(new float[] { c, m, y, k });
			if (operator.isKeyword("k")) {
				graphicsStateStack.current().setFillColorSpace(CmykColorSpace.getInstance());
				return new FillColorOperation(color);
			}
			graphicsStateStack.current().setStrokeColorSpace(CmykColorSpace.getInstance());
			return new StrokeColorOperation(color);
		}
		if (operator.isKeyword("g") || operator.isKeyword("G")) {
			float gray = Math.max(0.0F, Math.min(1.0F, GeometryUtil.toFloat(stack.pop())));
			Color color = new Color(gray, gray, gray);
			if (operator.isKeyword("g")) {
				graphicsStateStack.current().setFillColorSpace(GrayColorSpace.getInstance());
				return new FillColorOperation(color);
			}
			graphicsStateStack.current().setStrokeColorSpace(GrayColorSpace.getInstance());
			return new StrokeColorOperation(color);
		}
		if (operator.isKeyword("sc") || operator.isKeyword("SC") || operator.isKeyword("scn") || operator.isKeyword("SCN")) {
			ColorSpace cs = operator.isKeyword("sc") || operator.isKeyword("scn") ? graphicsStateStack.current()
					.getFillColorSpace() : graphicsStateStack.current().getStrokeColorSpace();
			PdfName patternName = null;
			// scn/SCN may end with a pattern name; it is taken off the top first so only numbers
			// remain.
			if ((operator.isKeyword("scn") || operator.isKeyword("SCN")) && stack.peek() instanceof PdfName)
				patternName = (PdfName) stack.pop();
			// Every item still on the stack is read as a component and then the stack is cleared,
			// so the component count comes from the stack size. Example: "0.2 0.4 0.6 sc" yields
			// the array {0.2, 0.4, 0.6}.
			float[] colorComponentsArray = new float[stack.size()];
			for (int i = 0; i < stack.size(); i++)
				colorComponentsArray[i] = GeometryUtil.toFloat(stack.elementAt(i));
			stack.clear();
			Paint paint = null;
			if (patternName != null) {
				PdfDictionary patternDict = resources.getPattern(patternName.getName());
				if (patternDict != null) {
					paint = this.renderContext.getPatternFactory().getPaint(patternDict, this.renderContext);
					// A tiling pattern with components in a pattern color space also gets a
					// PatternFillOperation, appended directly so it lands just before the fill or
					// stroke color operation that parse appends.
					if (colorComponentsArray.length > 0 && cs instanceof PatternColorSpace) {
						if (paint instanceof TilingPattern) {
							this.operations.add(new PatternFillOperation((TilingPattern) paint, cs
									.toColor(colorComponentsArray)));
						}
					}
				}
			} else {
				paint = cs.toColor(colorComponentsArray);
			}
			if (operator.isKeyword("sc") || operator.isKeyword("scn"))
				return new FillColorOperation(paint);
			return new StrokeColorOperation(paint);
		}

		// The operand may be a device name, a resource name or an array; the factory resolves it.
		// Only the space changes here, and no color operation is emitted.
		if (operator.isKeyword("CS") || operator.isKeyword("cs")) {
			PdfObject colorSpaceParam = (PdfObject) stack.pop();
			ColorSpace cs = this.renderContext.getColorSpaceFactory().createColorSpace(colorSpaceParam, resources, this.renderContext);
			if (operator.isKeyword("CS"))
				graphicsStateStack.current().setStrokeColorSpace(cs);
			else
				graphicsStateStack.current().setFillColorSpace(cs);
			return null;
		}
		throw new PdfException(new StringBuffer().append("Unsupported color operation: ").append(operator).toString());
	}

	/**
	 * Applies the named ExtGState dictionary entry by entry. Line width, cap, join and miter limit
	 * change the current state directly. Blend mode, soft mask and the two alphas become
	 * operations gathered in one composite, and the listed ignored keys are skipped. A missing
	 * dictionary throws; an unknown key throws only in debug mode.
	 */
	private ContentOperation handleExtGState(Operator operator, Stack stack) throws PdfException {
		PdfName parameterName = (PdfName) stack.pop();
		PdfDictionary parameters = resources.getExtGState(parameterName.getName());
		if (parameters == null)
			throw new PdfException(new StringBuffer().append("Missing Extended Graphic State Dictionary: ").append(
					parameterName.getName()).toString());
		CompositeOperation retval = new CompositeOperation();
		for (Enumeration keys = parameters.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (GeometryUtil.sameKey("LW", key))
				setLineWidth(GeometryUtil.toFloat(parameters.get(key)));
			else if (GeometryUtil.sameKey("LC", key))
				setLineCap(GeometryUtil.toInt(parameters.get(key)));
			else if (GeometryUtil.sameKey("LJ", key))
				setLineJoin(GeometryUtil.toInt(parameters.get(key)));
			else if (GeometryUtil.sameKey("ML", key))
				setMiterLimit(GeometryUtil.toFloat(parameters.get(key)));
			else if (GeometryUtil.sameKey("D", key))
				continue;
			else if (GeometryUtil.sameKey("RI", key))
				continue;
			else if (GeometryUtil.sameKey("OP", key))
				continue;
			else if (GeometryUtil.sameKey("op", key))
				continue;
			else if (GeometryUtil.sameKey("OPM", key))
				continue;
			else if (GeometryUtil.sameKey("Font", key))
				continue;
			else if (GeometryUtil.sameKey("BG", key))
				continue;
			else if (GeometryUtil.sameKey("BG2", key))
				continue;
			else if (GeometryUtil.sameKey("UCR", key))
				continue;
			else if (GeometryUtil.sameKey("UCR2", key))
				continue;
			else if (GeometryUtil.sameKey("TR", key))
				continue;
			else if (GeometryUtil.sameKey("TR2", key))
				continue;
			else if (GeometryUtil.sameKey("HT", key))
				continue;
			else if (GeometryUtil.sameKey("HT2", key))
				continue;
			else if (GeometryUtil.sameKey("FL", key))
				continue;
			else if (GeometryUtil.sameKey("SM", key))
				continue;
			else if (GeometryUtil.sameKey("SA", key))
				continue;
			else if (GeometryUtil.sameKey("BM", key)) {
				// A single name is used as given. For an array, the first name BlendModeNames
				// accepts wins and "Normal" is the default, so [/Foo /Multiply] selects Multiply.
				// Values of any other type add nothing.
				PdfObject value = parameters.get(key);
				if (value instanceof PdfName) {
					retval.add(new BlendMode(((PdfName) value).getName()));
					continue;
				}
				if (value instanceof PdfArray) {
					boolean blendActive = false;
					for (int i = 0; i < ((PdfArray) value).size(); i++) {
						PdfName name = (PdfName) ((PdfArray) value).get(i);
						if (BlendModeNames.isValidName(name.getName())) {
							retval.add(new BlendMode(name.getName()));
							blendActive = true;
							break;
						}
					}
					if (!blendActive)
						retval.add(new BlendMode("Normal"));
					continue;
				}
				continue;
			}
			if (GeometryUtil.sameKey("SMask", key)) {
				PdfObject value = parameters.get(key);
				// The name None turns the soft mask off. A dictionary builds mask data with the
				// transform in effect when gs runs.
				if (value.isName("None"))
					retval.add(new SoftMask(null));
				else if (value instanceof PdfDictionary) {
					PdfDictionary smask = (PdfDictionary) value;
					SoftMaskData softMaskData = new SoftMaskData(smask, renderContext, graphicsStateStack.current()
							.getTransform());
					retval.add(new SoftMask(softMaskData));
				}
				continue;
			}
			if (GeometryUtil.sameKey("CA", key)) {
				float alpha = GeometryUtil.toFloat(parameters.get(key));
				retval.add(new StrokeAlphaOperation(alpha));
				continue;
			}
			if (GeometryUtil.sameKey("ca", key)) {
				float alpha = GeometryUtil.toFloat(parameters.get(key));
				retval.add(new FillAlphaOperation(alpha));
				continue;
			}
			if (GeometryUtil.sameKey("AIS", key))
				continue;
			if (GeometryUtil.sameKey("TK", key))
				continue;
			if (GeometryUtil.sameKey("Type", key))
				continue;
			if (GeometryUtil.sameKey("Name", key))
				continue;
			if (LicenseValidator.isDebug())
				throw new PdfException(new StringBuffer().append("Unrecognized extended graphic state entry: ").append(
						key).toString());
		}
		// An entry that only changes state yields an empty composite, which becomes null so parse
		// appends nothing.
		if (retval.size() > 0)
			return retval;
		return null;
	}

	/**
	 * Pops value then key pairs until the "<<" marker. The last pair in source order is seen first
	 * and kept, so duplicates keep their last value: << /A 1 /A 2 >> gives A=2. A non-name key
	 * throws.
	 */
	private PdfDictionary readDictionary(Stack stack) throws PdfException {
		PdfDictionary dict = new PdfDictionary();
		while (stack.size() > 0) {
			PdfObject value = (PdfObject) stack.pop();
			if (value.isKeyword("<<"))
				return dict;
			PdfObject key = (PdfObject) stack.pop();
			if (key instanceof PdfName) {
				if (dict.get(((PdfName) key).getName()) == null)
					dict.put(((PdfName) key).getName(), value);
				continue;
			}
			// An odd number of items leaves the marker in the key slot; the dangling value is
			// dropped and the dictionary returned.
			if (key.isKeyword("<<"))
				return dict;
			throw new PdfException("Invalid dictionary entry.");
		}
		return dict;
	}

	/**
	 * Pops back to the "[" marker, inserting each item at the front to restore source order: "[ 1
	 * 2 3" pops 3, 2, 1 and yields {1, 2, 3}. Without a marker the whole stack is taken.
	 */
	private PdfArray readArray(Stack stack) {
		PdfArray array = new PdfArray();
		while (stack.size() > 0) {
			PdfObject obj = (PdfObject) stack.pop();
			if (obj.isKeyword("["))
				return array;
			array.insert(obj, 0);
		}
		return array;
	}

	/**
	 * The dictionary tokens between BI and ID are already on the stack. The filter decides how the
	 * data end is found: ASCII filters end with a known marker, so EI is only searched after it,
	 * while binary data is scanned for EI directly.
	 */
	private PdfStream readInlineImage(Stack stack, PeekableInput reader) throws PdfException {
		PdfDictionary dict = readDictionary(stack);
		PdfObject filter = dict.get("Filter");
		if (filter == null)
			filter = dict.get("F");

		String marker = null;
		boolean isASCII = false;
		boolean markerAtEnd = true;
		if (filter != null) {
			// For a filter array only the first filter decides the end marker.
			if (filter instanceof PdfArray && ((PdfArray) filter).size() > 0)
				filter = ((PdfArray) filter).get(0);

			if (filter.isName("ASCII85Decode") || filter.isName("A85")) {
				marker = "~>";
				isASCII = true;
			} else if (filter.isName("ASCIIHexDecode") || filter.isName("AHx")) {
				marker = ">";
				isASCII = true;
			}
		}
		byte[] stream = readInlineImageData(reader, "EI", marker, markerAtEnd, isASCII);
		PdfStream retval = new PdfStream(dict);
		retval.setRawData(stream);
		return retval;
	}

	/**
	 * Reads the inline image data up to the keyword and strips the keyword and the line end before it.
	 */
	private byte[] readInlineImageData(PeekableInput reader, String keyword, String marker, boolean markerAtEnd,
			boolean isASCII) throws PdfException {
		try {
			// The line end or single whitespace byte that separates ID from the data is not part
			// of the data, so it is skipped first.
			boolean eolSeen = skipEndOfLine(reader);
			int ch = reader.peek();
			if (markerAtEnd && CharClasses.classes[ch] == 1 && !eolSeen)
				reader.read();

			// The returned buffer ends with the keyword itself, which is why keyword.length()
			// bytes are cut off below.
			ByteBuffer buffer = scanImageData(reader, keyword, marker, isASCII);
			int end = buffer.size() - keyword.length();
			if (end <= 0)
				return new byte[0];
			// Also strips one line end before the keyword. Example: a buffer ending "...AB\r\nEI"
			// gives end = size - 2; byte end-1 is 10 and end-2 is 13, so the copy stops before
			// "\r\n".
			int b = buffer.byteAt(end - 1);
			if (b == 10) {
				if (end > 1 && buffer.byteAt(end - 2) == 13)
					return buffer.copyOf(end - 2);
				return buffer.copyOf(end - 1);
			}
			if (b == 13)
				return buffer.copyOf(end - 1);
			return buffer.copyOf(end);
		} catch (IOException ex) {
			throw new PdfException("Error reading file.");
		}
	}

	/**
	 * Consumes CR, LF, or CR followed by LF, and reports whether either was found.
	 */
	private boolean skipEndOfLine(PeekableInput reader) throws IOException {
		boolean eolSeen = false;
		int ch = reader.peek();
		if (ch == 13) {
			eolSeen = true;
			reader.read();
			ch = reader.peek();
		}
		if (ch == 10) {
			eolSeen = true;
			reader.read();
		}
		return eolSeen;
	}

	/**
	 * Collects bytes until the optional end marker has been seen and then the keyword followed by whitespace or
	 * the end of input.
	 */
	private ByteBuffer scanImageData(PeekableInput reader, String keyword, String marker, boolean isASCII)
			throws IOException {
		// Runs in two phases when a marker is given: first match the marker, then switch to the
		// keyword. Here markerAtEnd means the keyword phase is active.
		boolean markerAtEnd = false;
		String current = marker;
		if (current == null) {
			current = keyword;
			markerAtEnd = true;
		}
		int matched = 0;
		ByteBuffer buffer = new ByteBuffer(512);
		for (int ch = reader.read(); ch != -1; ch = reader.read()) {
			// For ASCII filters, whitespace bytes are neither stored nor matched, so line breaks
			// inside hex or base-85 data cannot split a match.
			if (isASCII && CharClasses.classes[ch] == 1)
				continue;
			buffer.append((byte) ch);
			if (ch == current.charAt(matched)) {
				matched++;
				if (matched == current.length()) {
					if (markerAtEnd) {
						int next = reader.peek();
						// The keyword counts only when followed by whitespace other than NUL, or
						// by end of input, so "EI" bytes inside binary data followed by other
						// bytes do not end the image.
						if (next == -1 || (CharClasses.classes[next] == 1 && next != 0))
							return buffer;
						// After a rejected match, matching restarts at 1 if the last byte could
						// begin the keyword again, otherwise at 0.
						if (ch == current.charAt(0))
							matched = 1;
						else
							matched = 0;
					} else {
						// The marker has been found; from here on only the keyword ends the scan.
						markerAtEnd = true;
						current = keyword;
						matched = 0;
					}
				}
			} else if (ch == current.charAt(0))
				matched = 1;
			else
				matched = 0;
		}

		// End of input without a match returns everything read.
		return buffer;
	}
}
