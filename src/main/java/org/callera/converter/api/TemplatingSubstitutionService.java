package org.callera.converter.api;

import java.io.File;
import java.io.IOException;

/**
 * Fills the configured template from a context, into a .tex file or a PDF.
 */
public interface TemplatingSubstitutionService {

	/**
	 * Fills the template with the context's objects and writes the result to texFile.
	 * @return texFile
	 */
	File produceTexFile(TemplatingContextImpl context, File texFile) throws IOException;

	/**
	 * Fills the template into <data>/<id>/<pdfName>.tex and turns it into <pdfName>.pdf with pdflatex.
	 * @return the bytes of the PDF
	 */
	byte[] substitute(TemplatingContextImpl context, String id, String pdfName) throws IOException;

}
