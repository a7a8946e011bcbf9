/*
 * Enumerates the triangles of a chain of patches linked through next, producing them lazily.
 * hasMoreElements takes the next start patch as a clone detached from its chain, maps its 16
 * points through the transform, splits it repeatedly, collects the triangles of every resulting
 * piece and subdivides them into a linked triangle list. nextElement hands out that list's head
 * and advances along next, and the next start patch is taken only once the list runs out.
 */
package com.solvalio.shading;

import java.awt.geom.AffineTransform;
import java.util.Enumeration;

public class PatchEnumeration implements Enumeration {
	private AffineTransform transform;
	private Patch startPatch;
	private Patch currentPatch;
	private Triangle nextTriangle;

	public PatchEnumeration(Patch startPatch, AffineTransform transform) {
		this.startPatch = startPatch;
		this.transform = transform;
		currentPatch = null;
		nextTriangle = null;
	}

	public boolean hasMoreElements() {
		while (nextTriangle == null && (currentPatch != null || startPatch != null)) {
			if (currentPatch == null && startPatch != null) {
				try {
					currentPatch = (Patch) startPatch.clone();
					// Cutting next keeps splitting and triangle collection to this one patch and
					// its own pieces.
					currentPatch.next = null;

					for (int i = 0; i < 16; i++) {
						transform.transform(currentPatch.points[i], currentPatch.points[i]);
					}

					startPatch = startPatch.next;
				} catch (CloneNotSupportedException cnse) {
				}
			}

			while (nextTriangle == null && currentPatch != null) {
				Patch split;

				// split(true) is applied until it returns null, each returned patch becoming the
				// new head; pieces left behind stay linked through next.
				while ((split = currentPatch.split(true)) != null) {
					currentPatch = split;
				}

				Patch curChain = currentPatch;
				// The rest of the chain is kept in currentPatch for the next pass, and curChain is
				// cut off so collection below stops with its own split pieces.
				currentPatch = currentPatch.next;
				curChain.next = null;

				while ((split = curChain.split(false)) != null) {
					curChain = split;
				}

				Patch prevChain = curChain;
				Patch following;

				// Each later piece of the chain is split with split(false) in turn and relinked in
				// place of the original.
				while ((following = prevChain.next) != null) {
					while ((split = following.split(false)) != null) {
						following = split;
					}
					prevChain.next = following;
					prevChain = following;
				}

				// Now that patches have been split, collect the triangles of each patch in the linked chain from
				// curChain on...
				while (curChain != null) {
					nextTriangle = curChain.appendTriangles(nextTriangle);
					curChain = curChain.next;
				}

				if (nextTriangle != null) {
					nextTriangle = Triangle.subdivide(nextTriangle, nextTriangle);
				}
			}
		}

		if (nextTriangle != null) {
			return true;
		}
		return false;
	}

	public Object nextElement() {
		if (nextTriangle == null) {
			// Fills the list when needed, so callers may skip hasMoreElements; once nothing
			// remains this returns null.
			hasMoreElements(); // Makes triangle available...
		}

		// Grab current triangle
		Triangle flat = nextTriangle;

		// Move up to next one.
		if (nextTriangle != null) {
			nextTriangle = nextTriangle.next;
		}

		return flat;
	}
}
