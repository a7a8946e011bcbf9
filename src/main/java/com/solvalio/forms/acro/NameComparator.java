/*
 * Orders widget annotations by their field's name with String.compareTo, a case-sensitive order by
 * character code.
 */
package com.solvalio.forms.acro;

import com.solvalio.core.annotations.model.WidgetAnnotation;

import java.util.Comparator;

/**
 * Orders widget annotations by the fully qualified name of their fields.
 */
public class NameComparator implements Comparator {
	/**
	 * sortedBy is the sort key the caller asked for; widgets are ordered by field name.
	 */
	public NameComparator(String sortedBy) {
	}

	public int compare(Object a, Object b) {
		return nameOf(a).compareTo(nameOf(b));
	}

	private static String nameOf(Object o) {
		String name = o instanceof WidgetAnnotation ? ((WidgetAnnotation)o).getField().getName() : null;
		// Non-widgets and unnamed fields count as the empty string, so they sort first.
		return name == null ? "" : name; //$NON-NLS-1$
	}
}
