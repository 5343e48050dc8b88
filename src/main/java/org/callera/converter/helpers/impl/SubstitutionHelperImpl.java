/*
 * Copies an uploaded template into a new folder under the data directory, named by a random UUID.
 * The uploaded file is kept as <id>.<extension> in the backup folder. A factory configuration of
 * TemplatingSubstitutionServiceImpl with that id then points at the folder and the template file
 * name. A .zip is unpacked and its last .tex entry becomes the template; any other file is copied
 * as is. removeTemplate deletes the folder and the configuration, but not the backup.
 */
package org.callera.converter.helpers.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.callera.converter.helpers.api.SubstitutionHelper;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Uploads a template into <data>/<id>, with a backup in <data>/backup and a configuration of the
 * TemplatingSubstitutionServiceImpl named id.
 */
@Component
public class SubstitutionHelperImpl implements SubstitutionHelper {

	@Reference
	private ConfigurationAdmin configAdmin;

	@Reference(target = "(gecko.data.dir=true)")
	private URL dataDir;

	@Override
	public String uploadTemplate(File file) throws IOException {
		String id = UUID.randomUUID().toString();
		String templatePath = dataDir.getPath() + "/" + id;
		String name = file.getName();
		// The extension is the text after the last dot, so report.tex gives tex; a name with no
		// dot gives the whole name, because lastIndexOf returns -1.
		String extension = name.substring(name.lastIndexOf('.') + 1);
		String backupPath = dataDir.getPath() + "/backup/" + id + "." + extension;
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("template.file.name", name);
		properties.put("template.path", templatePath);
		new File(templatePath).mkdirs();
		if ("zip".equals(extension)) {
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					File target = new File(templatePath + "/" + entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					target.getParentFile().mkdirs();
					// Copying from the zip stream reads only the current entry's bytes, and throws
					// if the target file already exists.
					Files.copy(zip, target.toPath());
					if (entry.getName().endsWith(".tex")) {
						// Later .tex entries overwrite earlier ones, so with several the last in
						// archive order wins; the value is the entry's path relative to the
						// folder.
						properties.put("template.file.name", entry.getName());
					}
				}
			}
			properties.put("template.archive:binary", backupPath);
		} else {
			Files.copy(file.toPath(), new File(templatePath + "/" + name).toPath());
		}
		// The backup folder must exist before the copy below, which fails otherwise.
		new File(dataDir.getPath() + "/backup").mkdirs();
		Files.copy(file.toPath(), new File(backupPath).toPath());
		configAdmin.getFactoryConfiguration("TemplatingSubstitutionServiceImpl", id, "?").update(properties);
		return id;
	}

	@Override
	public void removeTemplate(String id) throws IOException {
		Path templatePath = new File(dataDir.getPath() + "/" + id).toPath();
		if (Files.exists(templatePath)) {
			try (Stream<Path> paths = Files.walk(templatePath)) {
				// Reverse order puts deeper paths before their parents, so files and subfolders
				// are deleted before the folders holding them; delete results are ignored.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// This runs whether or not the folder existed; for an unknown id, getFactoryConfiguration
		// creates a configuration, which delete then removes.
		configAdmin.getFactoryConfiguration("TemplatingSubstitutionServiceImpl", id, "?").delete();
	}

}
