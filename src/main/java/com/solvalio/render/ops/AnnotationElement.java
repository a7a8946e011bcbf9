package com.solvalio.render.ops;

import com.solvalio.render.operations.ContentOperation;

import java.util.Vector;

/**
 * A content element that holds annotations.
 */
public abstract class AnnotationElement implements ContentOperation {
	/**
	 * Adds the annotations this element holds to the list.
	 */
	public abstract void collectAnnotations(Vector annotations);
}
