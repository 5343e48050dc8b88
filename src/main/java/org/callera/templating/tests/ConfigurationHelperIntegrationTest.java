/*
 * Integration tests, run inside an OSGi framework, that drive the ConfigurationHelper service and
 * check what it does in two places: the config.properties file in the directory published as a URL
 * service with gecko.conf.dir=true, and Configuration objects of the
 * TemplatingSubstitutionServiceImpl factory. Each test starts a ServiceChecker for the helper,
 * requires exactly one created instance, and then fetches the service. Every test uses the same
 * key "1234", so tests that add it end with removeConfiguration, which leaves the shared
 * properties file and configuration store free of that key for whichever test runs next.
 */
package org.callera.templating.tests;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.callera.converter.helpers.api.ConfigurationHelper;
import org.callera.core.tests.AbstractOSGiTest;
import org.callera.core.tests.ServiceChecker;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;

@RunWith(MockitoJUnitRunner.class)
public class ConfigurationHelperIntegrationTest extends AbstractOSGiTest {

	/**
	 * Creates a new instance.
	 */
	public ConfigurationHelperIntegrationTest() {
		// FrameworkUtil.getBundle returns null for a class not loaded by a bundle, so these tests
		// can only be constructed inside a running OSGi framework.
		super(FrameworkUtil.getBundle(ConfigurationHelperIntegrationTest.class).getBundleContext());
	}

	@Test
	public void testAddConfig() throws IOException, InvalidSyntaxException, InterruptedException {
		ServiceChecker<ConfigurationHelper> componentChecker = createCheckerTrackedForCleanUp(ConfigurationHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		// Exactly one instance must exist; a second would mean the helper component was activated
		// more than once.
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		ConfigurationHelper configHelper = getService(ConfigurationHelper.class);
		Assert.assertNotNull(configHelper);
		
		// The assertions below expect this call to persist the pair as two prefixed keys: id
		// "1234" with template "TemplatingSimpleTest.tex" becomes 1234.id=1234 and
		// 1234.file=TemplatingSimpleTest.tex.
		configHelper.addConfiguration("1234", "TemplatingSimpleTest.tex");
		
		// The LDAP filter matches the service registered with gecko.conf.dir set to true, and the
		// URL it provides is the configuration directory.
		Filter filter = FrameworkUtil.createFilter("(gecko.conf.dir=true)");
		URL confURL = getService(filter, 6000);
		Assert.assertNotNull(confURL);
		
		// Only the path part of the URL is used, so file:/srv/conf would resolve to
		// /srv/conf/config.properties.
		String propFile = confURL.getPath() + "/config.properties";
		InputStream input = new FileInputStream(propFile);
		Assert.assertNotNull(input);
		
		Properties prop = new Properties();
		// The stream is closed straight after loading, so a later read in the same test opens the
		// file again and sees its current content.
		prop.load(input);
		input.close();
		Assert.assertTrue(prop.containsKey("1234.id"));
		Assert.assertEquals("1234", prop.get("1234.id"));
		Assert.assertTrue(prop.containsKey("1234.file"));
		Assert.assertEquals("TemplatingSimpleTest.tex", prop.get("1234.file"));
		
		Thread.sleep(4000);
		// Removal keeps key 1234 from leaking into the other tests that share the same properties
		// file.
		configHelper.removeConfiguration("1234");
	}
	
	@Test
	public void testRemoveExistingConfig() throws InvalidSyntaxException, InterruptedException, IOException {
		ServiceChecker<ConfigurationHelper> componentChecker = createCheckerTrackedForCleanUp(ConfigurationHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		ConfigurationHelper configHelper = getService(ConfigurationHelper.class);
		Assert.assertNotNull(configHelper);
		
		configHelper.addConfiguration("1234", "TemplatingSimpleTest.tex");
		
		Filter filter = FrameworkUtil.createFilter("(gecko.conf.dir=true)");
		URL confURL = getService(filter, 6000);
		Assert.assertNotNull(confURL);
		
		String propFile = confURL.getPath() + "/config.properties";
		InputStream input = new FileInputStream(propFile);
		Assert.assertNotNull(input);
		
		Properties prop = new Properties();
		prop.load(input);
		input.close();
		Assert.assertTrue(prop.containsKey("1234.id"));
		Assert.assertEquals("1234", prop.get("1234.id"));
		Assert.assertTrue(prop.containsKey("1234.file"));
		Assert.assertEquals("TemplatingSimpleTest.tex", prop.get("1234.file"));
		
		// Removal must rewrite config.properties on disk, because the checks below read the file
		// again and do not go through the helper.
		configHelper.removeConfiguration("1234");
		
		// A new stream and a new Properties object are needed: the old Properties still holds
		// 1234.id, so reloading into it would hide the removal.
		input = new FileInputStream(propFile);
		Assert.assertNotNull(input);
		
		prop = new Properties();
		prop.load(input);
		input.close();
		Assert.assertFalse(prop.containsKey("1234.id"));
		Assert.assertFalse(prop.containsKey("1234.file"));
		
	}
	
	@Test
	public void testRemoveUnExistingConfig() {
		ServiceChecker<ConfigurationHelper> componentChecker = createCheckerTrackedForCleanUp(ConfigurationHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		ConfigurationHelper configHelper = getService(ConfigurationHelper.class);
		Assert.assertNotNull(configHelper);
		
		// The key was never added in this test, so the call has to return normally when there is
		// nothing to remove; the test has no other assertion.
		configHelper.removeConfiguration("1234");
		
	}
	
	@Test
	public void testRefreshConfig() throws IOException, InterruptedException {
		ServiceChecker<ConfigurationHelper> componentChecker = createCheckerTrackedForCleanUp(ConfigurationHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		ConfigurationHelper configHelper = getService(ConfigurationHelper.class);
		Assert.assertNotNull(configHelper);
		
		configHelper.addConfiguration("1234", "TemplatingSimpleTest.tex");
		
		configHelper.refreshConfiguration("1234");
		
		//Change the template file
		configHelper.addConfiguration("1234", "TemplatingTestEObjectTemplate.tex");
		
		// The second add reuses id 1234 with a different template, and the assertions below expect
		// the refresh to apply the newer template name.
		configHelper.refreshConfiguration("1234");
		
		// The arguments are the factory PID, the name 1234 and the location "?"; the assertions
		// expect config.name=1234 and template.file.name to hold the latest template.
		Configuration conf = registerConfigForCleanup("TemplatingSubstitutionServiceImpl", "1234", "?");
		Assert.assertNotNull(conf.getProperties());
		Assert.assertNotNull(conf.getProperties().get("config.name"));
		Assert.assertEquals("1234", conf.getProperties().get("config.name"));
		Assert.assertNotNull(conf.getProperties().get("template.file.name"));
		Assert.assertEquals("TemplatingTestEObjectTemplate.tex", conf.getProperties().get("template.file.name"));
		
		Thread.sleep(4000);
		configHelper.removeConfiguration("1234");
	}
	
	@Test
	public void testLoadConfig() throws IOException, InterruptedException {
		ServiceChecker<ConfigurationHelper> componentChecker = createCheckerTrackedForCleanUp(ConfigurationHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		ConfigurationHelper configHelper = getService(ConfigurationHelper.class);
		Assert.assertNotNull(configHelper);
		
		// Removing first means the following add starts with no earlier entry for 1234, whichever
		// test ran before.
		configHelper.removeConfiguration("1234");
		
		configHelper.addConfiguration("1234", "TemplatingSimpleTest.tex");
		
		// The assertions below expect loading to turn the properties entry into a factory
		// configuration carrying config.name and template.file.name.
		configHelper.loadConfigurations();
		
		Configuration conf = registerConfigForCleanup("TemplatingSubstitutionServiceImpl", "1234", "?");
		Assert.assertNotNull(conf.getProperties());
		Assert.assertNotNull(conf.getProperties().get("config.name"));
		Assert.assertEquals("1234", conf.getProperties().get("config.name"));
		Assert.assertNotNull(conf.getProperties().get("template.file.name"));
		Assert.assertEquals("TemplatingSimpleTest.tex", conf.getProperties().get("template.file.name"));
		
		Thread.sleep(5000);
		//Change the template file
		configHelper.addConfiguration("1234", "TemplatingTestEObjectTemplate.tex");
		
		// A second load after re-adding 1234 must update the same configuration, which is expected
		// to switch to TemplatingTestEObjectTemplate.tex.
		configHelper.loadConfigurations();
		
		conf = registerConfigForCleanup("TemplatingSubstitutionServiceImpl", "1234", "?");
		Assert.assertNotNull(conf.getProperties());
		Assert.assertNotNull(conf.getProperties().get("config.name"));
		Assert.assertEquals("1234", conf.getProperties().get("config.name"));
		Assert.assertNotNull(conf.getProperties().get("template.file.name"));
		Assert.assertEquals("TemplatingTestEObjectTemplate.tex", conf.getProperties().get("template.file.name"));
		
		Thread.sleep(4000);
		configHelper.removeConfiguration("1234");
	}

	/* (non-Javadoc)
	 * @see org.callera.core.tests.AbstractOSGiTest#doBefore()
	 */
	@Override
	public void doBefore() {
		// The banner separates the console output of successive tests.
		System.out.println("-----------------------------");
		System.out.println("Starting Test");
		System.out.println("-----------------------------");
		
	}

	/* (non-Javadoc)
	 * @see org.callera.core.tests.AbstractOSGiTest#doAfter()
	 */
	@Override
	public void doAfter() {
		
		
	}


}
