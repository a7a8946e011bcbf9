/*
 * Groups operations so that several fill one place in an operation list; rendering runs them in
 * turn on the same context.
 */
package com.solvalio.render.operations;

import com.solvalio.render.RenderContext;

import java.util.Vector;

/**
 * Several operations drawn in the order they were added.
 */
public class CompositeOperation implements ContentOperation {
	private Vector operations = new Vector();

	public void add(ContentOperation operation) {
		operations.addElement(operation);
	}

	/**
	 * A nested composite counts as one.
	 */
	public int size() {
		return operations.size();
	}

	public void render(RenderContext rc) {
		for (int i = 0; i < operations.size(); i++)
			((ContentOperation) operations.elementAt(i)).render(rc);
	}
}
