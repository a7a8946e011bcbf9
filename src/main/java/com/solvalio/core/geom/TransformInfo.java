/*
 * A plain holder that pairs a rotation transform with the rotated page extent. Both fields are
 * public and mutable, and the constructor stores the given objects without copying them.
 */
package com.solvalio.core.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A page rotation: the transform that turns the page and moves it back to the origin, and the
 * page size vector after rotation (a component may be negative).
 */
public class TransformInfo {
	public AffineTransform transform;
	public Point2D extent;

	public TransformInfo(AffineTransform transform, Point2D extent) {
		this.transform = transform;
		this.extent = extent;
	}
}
