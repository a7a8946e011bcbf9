package com.solvalio.shading;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.render.color.ColorSpace;
import com.solvalio.render.page.PageContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Base for the patch mesh shadings (types 6 and 7): the patches of the mesh, the transform from
 * shading space to device space and the colors the triangles are filled with. The mesh data is
 * not read yet, so the patch list stays empty.
 */
public abstract class MeshShadingPaint extends ShadingPaint {
	/**
	 * The patches; element 0 is the head of the linked patch chain.
	 */
	protected Vector patches = new Vector();

	protected AffineTransform shadingTransform;

	/**
	 * ARGB colors indexed by the triangles' color values.
	 */
	protected int[] colorTable;

	/**
	 * How many times each triangle is split before it is filled with one color.
	 */
	protected int subdivisions;

	/**
	 * A null matrix is the identity.
	 */
	public MeshShadingPaint(PdfDictionary shading, PageContext rc, ColorSpace colorSpace, int patchType,
			AffineTransform matrix) {
		shadingTransform = matrix == null ? new AffineTransform() : matrix;
	}

	/**
	 * The bounds of all patches in shading space.
	 */
	public Rectangle2D getShadingBounds() {
		return new Rectangle2D.Double();
	}
}
