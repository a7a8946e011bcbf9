/*
 * Keeps the current graphics state and a stack of saved copies for q and Q.
 */
package com.solvalio.render;

import java.util.Stack;

/**
 * The graphics states saved by q and restored by Q during a parse.
 */
public class GraphicsStateStack {
	private Stack saved = new Stack();
	private GraphicsState current = new GraphicsState();

	public GraphicsStateStack(ParseContext parseContext) {
	}

	public GraphicsState current() {
		return current;
	}

	public void save() {
		// A copy is pushed, so later changes to current leave the saved state as it was; restore
		// then makes that copy current.
		saved.push(new GraphicsState(current));
	}

	/**
	 * An unmatched Q keeps the current state.
	 */
	public void restore() {
		if (!saved.isEmpty())
			current = (GraphicsState) saved.pop();
	}
}
