/*
 * An instance exists only while a TemplatingSubstitutionServiceImpl configuration exists. activate
 * reads template.path and template.file.name from it and points a FreeMarker Configuration at that
 * folder, with UTF-8 as the default encoding. produceTexFile fills the template with the context
 * map and writes it to a .tex file. substitute writes that file to <data>/<id>/<pdfName>.tex, runs
 * pdflatex in the template folder, deletes the .tex, .aux and .log, and returns the PDF's bytes.
 */
package org.callera.converter.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.callera.converter.api.TemplatingContextImpl;
import org.callera.converter.api.TemplatingSubstitutionService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

/**
 * One instance per configuration: fills the template template.file.name in the folder
 * template.path with FreeMarker, and turns the result into a PDF with pdflatex.
 */
@Component(configurationPid = "TemplatingSubstitutionServiceImpl", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class TemplatingSubstitutionServiceImpl implements TemplatingSubstitutionService {

	@Reference(target = "(gecko.data.dir=true)")
	private URL dataDir;

	private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);
	private File templatePath;
	private String templateFileName;

	@Activate
	void activate(Map<String, Object> properties) throws IOException {
		// A missing template.path makes new File throw NullPointerException, so activation fails
		// without it.
		templatePath = new File((String) properties.get("template.path"));
		templateFileName = (String) properties.get("template.file.name");
		// getTemplate resolves templateFileName relative to this folder, so a zip entry path such
		// as sub/report.tex works.
		freemarker.setDirectoryForTemplateLoading(templatePath);
		freemarker.setDefaultEncoding(StandardCharsets.UTF_8.name());
	}

	@Override
	public File produceTexFile(TemplatingContextImpl context, File texFile) throws IOException {
		// getAbsoluteFile gives a parent even for a bare name like out.tex, whose getParentFile
		// would be null.
		texFile.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(texFile), StandardCharsets.UTF_8)) {
			// The context map's keys become the template's top-level names.
			freemarker.getTemplate(templateFileName).process(context.getProperties(), writer);
		} catch (TemplateException e) {
			// Wrapping keeps the IOException-only signature; the .tex may be left partly written.
			throw new IOException("Filling " + templateFileName + " failed", e);
		}
		return texFile;
	}

	@Override
	public byte[] substitute(TemplatingContextImpl context, String id, String pdfName) throws IOException {
		String outputPath = dataDir.getPath() + "/" + id;
		File texFile = produceTexFile(context, new File(outputPath + "/" + pdfName + ".tex"));
		// Output goes to <data>/<id> while the working directory is the template folder, so
		// relative paths in the .tex resolve against the template's files.
		Process pdflatex = new ProcessBuilder("pdflatex", "-interaction=nonstopmode", "-output-directory=" + outputPath, texFile.getAbsolutePath())
				.directory(templatePath).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			if (pdflatex.waitFor() != 0) {
				// On failure the cleanup below is skipped, so the .tex and .log named here remain.
				throw new IOException("pdflatex failed, see " + outputPath + "/" + pdfName + ".log");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interrupt into an IOException.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("pdflatex was interrupted");
		}
		for (String extension : new String[] { ".tex", ".aux", ".log" }) {
			// Delete results are ignored; the .pdf is kept and read next.
			new File(outputPath + "/" + pdfName + extension).delete();
		}
		return Files.readAllBytes(new File(outputPath + "/" + pdfName + ".pdf").toPath());
	}

}
