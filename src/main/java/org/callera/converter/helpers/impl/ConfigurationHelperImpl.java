/*
 * Stores template entries as key pairs in config.properties under the conf directory, and turns
 * each into a factory configuration of TemplatingSubstitutionServiceImpl through
 * ConfigurationAdmin. Every public method re-reads the whole file through load, and add and remove
 * write it back in full through store, so no state is kept between calls. Each configuration's
 * template.path is the templates folder under the data directory.
 */
package org.callera.converter.helpers.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import org.callera.converter.helpers.api.ConfigurationHelper;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Keeps each entry as the keys <id>.id and <id>.file in <conf>/config.properties.
 */
@Component
public class ConfigurationHelperImpl implements ConfigurationHelper {

	@Reference
	private ConfigurationAdmin configAdmin;

	@Reference(target = "(gecko.conf.dir=true)")
	private URL confDir;

	@Reference(target = "(gecko.data.dir=true)")
	private URL dataDir;

	@Override
	public void addConfiguration(String id, String fileName) throws IOException {
		// load gives an empty Properties when the file is missing, so the first add creates
		// config.properties.
		Properties properties = load();
		// Setting both keys again replaces an earlier entry with this id; for example, id a1 and
		// file report.tex give a1.id=a1 and a1.file=report.tex.
		properties.setProperty(id + ".id", id);
		properties.setProperty(id + ".file", fileName);
		store(properties);
	}

	@Override
	public void removeConfiguration(String id) {
		try {
			Properties properties = load();
			properties.remove(id + ".id");
			properties.remove(id + ".file");
			store(properties);
		} catch (IOException e) {
			// The interface declares no IOException here, so load or store failures surface
			// unchecked.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void refreshConfiguration(String id) throws IOException {
		String fileName = load().getProperty(id + ".file");
		// With no stored entry there is nothing to refresh, and no configuration is created or
		// deleted.
		if (fileName == null) {
			return;
		}
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("config.name", id);
		properties.put("template.file.name", fileName);
		properties.put("template.path", dataDir.getPath() + "/templates");
		// Giving a name makes getFactoryConfiguration return the same configuration for the same
		// id each time, so update replaces its properties instead of adding an instance; the "?"
		// location is a multi-location, not bound to one bundle.
		Configuration configuration = configAdmin.getFactoryConfiguration("TemplatingSubstitutionServiceImpl", id, "?");
		configuration.update(properties);
	}

	@Override
	public void loadConfigurations() throws IOException {
		Properties properties = load();
		for (String key : properties.stringPropertyNames()) {
			// Only the .id keys name entries, and their value is the id, so each entry is
			// refreshed once.
			if (key.endsWith(".id")) {
				refreshConfiguration(properties.getProperty(key));
			}
		}
	}

	private File getPropertiesFile() {
		// confDir is a file URL, so its path serves as a filesystem path.
		return new File(confDir.getPath() + "/config.properties");
	}

	private Properties load() throws IOException {
		Properties properties = new Properties();
		if (getPropertiesFile().exists()) {
			try (InputStream input = new FileInputStream(getPropertiesFile())) {
				properties.load(input);
			}
		}
		return properties;
	}

	private void store(Properties properties) throws IOException {
		try (OutputStream output = new FileOutputStream(getPropertiesFile())) {
			properties.store(output, null);
		}
	}

}
