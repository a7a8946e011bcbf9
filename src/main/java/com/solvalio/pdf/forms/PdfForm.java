package com.solvalio.pdf.forms;

/**
 * The interactive form of a document, as callers of the document API see it.
 */
public interface PdfForm {
}
