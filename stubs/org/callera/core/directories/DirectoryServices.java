package org.callera.core.directories;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * Stand-in for the host program's directory services: publishes the data and the conf directory,
 * named by the framework properties gecko.data.dir and gecko.conf.dir, as URL services marked
 * gecko.data.dir=true and gecko.conf.dir=true.
 */
@Component(immediate = true)
public class DirectoryServices {

	@Activate
	void activate(BundleContext context) throws MalformedURLException {
		register(context, "gecko.data.dir");
		register(context, "gecko.conf.dir");
	}

	private void register(BundleContext context, String key) throws MalformedURLException {
		File dir = new File(context.getProperty(key)).getAbsoluteFile();
		dir.mkdirs();
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(key, Boolean.TRUE);
		context.registerService(URL.class, new URL("file", null, dir.getPath()), properties);
	}

}
