package org.callera.converter.helpers.api;

import java.io.File;
import java.io.IOException;

/**
 * Uploads templates into the data directory, with a backup and a configuration, and removes them.
 */
public interface SubstitutionHelper {

	/**
	 * Uploads a .tex template, or a .zip holding one.
	 * @return the new template's id
	 */
	String uploadTemplate(File file) throws IOException;

	/**
	 * Removes the uploaded template and its configuration; the backup stays.
	 */
	void removeTemplate(String id) throws IOException;

}
