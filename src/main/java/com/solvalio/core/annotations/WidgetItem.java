package com.solvalio.core.annotations;

/**
 * The widget annotation of a form field, as callers of the page API see it.
 */
public interface WidgetItem extends AnnotationItem {
}
