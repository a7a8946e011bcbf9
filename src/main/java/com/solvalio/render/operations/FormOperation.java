package com.solvalio.render.operations;

import com.solvalio.render.FormObject;
import com.solvalio.render.OptionalContent;
import com.solvalio.render.RenderContext;

import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * A form XObject drawn through the CTM current when it was parsed and the form's Matrix,
 * clipped to its BBox.
 */
public class FormOperation implements ContentOperation {
	private FormObject form;
	private AffineTransform transform;
	private OptionalContent optionalContent;

	public FormOperation(FormObject form, AffineTransform transform, OptionalContent oc) {
		this.form = form;
		this.transform = new AffineTransform(transform);
		optionalContent = oc;
	}

	public void render(RenderContext rc) {
		if (optionalContent != null && !optionalContent.isOn())
			return;
		rc.saveState();
		try {
			rc.graphics.transform(transform);
			rc.graphics.transform(form.getMatrix());
			if (form.getBBox() != null)
				rc.graphics.clip(form.getBBox());
			Vector operations = form.getOperations();
			for (int i = 0; i < operations.size(); i++)
				((ContentOperation) operations.elementAt(i)).render(rc);
		} finally {
			rc.restoreState();
		}
	}
}
