package org.callera.converter.helpers.api;

import java.io.IOException;

/**
 * Keeps id to template entries in <conf>/config.properties and turns them into configurations of
 * the TemplatingSubstitutionServiceImpl.
 */
public interface ConfigurationHelper {

	/**
	 * Stores the entry, replacing one with the same id.
	 */
	void addConfiguration(String id, String fileName) throws IOException;

	/**
	 * Removes the entry; an unknown id is no error.
	 */
	void removeConfiguration(String id);

	/**
	 * Makes or updates the factory configuration named id from the stored entry.
	 */
	void refreshConfiguration(String id) throws IOException;

	/**
	 * Refreshes the configuration of every stored entry.
	 */
	void loadConfigurations() throws IOException;

}
