/*
 * Integration tests for the SubstitutionHelper service that check what uploading and removing a
 * template does on disk and in Configuration Admin. Each test finds the data directory through the
 * URL service registered with gecko.data.dir=true, requires one helper instance, and then uploads
 * a .tex file or a zip archive from the templates folder in that directory. The tests expect
 * uploadTemplate to return an id that is used in three places: a folder <data>/<id> holding the
 * unpacked template, a backup copy <data>/backup/<id> with the source extension, and a
 * TemplatingSubstitutionServiceImpl factory configuration named by the id. Tests finish by calling
 * removeTemplate, and several of them also delete the backup file themselves.
 */
package org.callera.templating.tests;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.callera.converter.api.TemplatingSubstitutionService;
import org.callera.converter.helpers.api.SubstitutionHelper;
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
public class SubstitutionHelperIntegrationTest extends AbstractOSGiTest {

	
	/**
	 * Creates a new instance.
	 */
	public SubstitutionHelperIntegrationTest() {
		// FrameworkUtil.getBundle returns null for a class not loaded by a bundle, so the tests
		// can only be constructed inside a running OSGi framework.
		super(FrameworkUtil.getBundle(SubstitutionHelperIntegrationTest.class).getBundleContext());
	}
	
	@Test
	public void testUploadTexTemplate() throws InvalidSyntaxException, InterruptedException, IOException {
		// The LDAP filter matches the service registered with gecko.data.dir set to true; the URL
		// it provides is the data directory that all the paths below are built from.
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		Assert.assertNotNull(dataDirURL);
		ServiceChecker<SubstitutionHelper> componentChecker = createCheckerTrackedForCleanUp(SubstitutionHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		// Exactly one helper instance must exist before the service is fetched.
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		SubstitutionHelper substitutionHelper = getService(SubstitutionHelper.class);
		Assert.assertNotNull(substitutionHelper);
		
		File file = new File(dataDirURL.getPath() + "/templates/TemplatingSimpleTest.tex");
		// The returned id names both the target folder and the backup: for id "abc", the expected
		// files are <data>/abc/TemplatingSimpleTest.tex and <data>/backup/abc.tex.
		String uuid = substitutionHelper.uploadTemplate(file);
		
		File copiedFile = new File(dataDirURL.getPath() + "/" + uuid + "/TemplatingSimpleTest.tex");
		Assert.assertTrue(copiedFile.exists());
		Assert.assertTrue(copiedFile.isFile());
		
		// The backup is named by the id but keeps the source extension, here .tex.
		File backupFile = new File(dataDirURL.getPath() + "/backup/" + uuid + ".tex");
		Assert.assertTrue(backupFile.exists());
		Assert.assertTrue(backupFile.isFile());
		
		
		Thread.sleep(5000);
		substitutionHelper.removeTemplate(uuid);
		// The test deletes the backup itself after removeTemplate.
		backupFile.delete();
	}
	
	@Test
	public void testUploadZipTemplate() throws InvalidSyntaxException, InterruptedException, IOException {
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		Assert.assertNotNull(dataDirURL);
		ServiceChecker<SubstitutionHelper> componentChecker = createCheckerTrackedForCleanUp(SubstitutionHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		SubstitutionHelper substitutionHelper = getService(SubstitutionHelper.class);
		Assert.assertNotNull(substitutionHelper);
		
		File file = new File(dataDirURL.getPath() + "/templates/test4Zip.zip");
		// The assertions expect the archive to be unpacked flat into <data>/<id>, giving
		// TestForZip.tex and Logo_DIMC.png side by side.
		String uuid = substitutionHelper.uploadTemplate(file);
		
		File texFile = new File(dataDirURL.getPath() + "/" + uuid + "/TestForZip.tex");
		Assert.assertTrue(texFile.exists());
		Assert.assertTrue(texFile.isFile());
		File imageFile = new File(dataDirURL.getPath() + "/" + uuid + "/Logo_DIMC.png");
		Assert.assertTrue(imageFile.exists());
		Assert.assertTrue(imageFile.isFile());
		
		// For an archive, the backup is the zip itself, stored as <data>/backup/<id>.zip.
		File backupFile = new File(dataDirURL.getPath() + "/backup/" + uuid + ".zip");
		Assert.assertTrue(backupFile.exists());
		Assert.assertTrue(backupFile.isFile());
		
		Thread.sleep(5000);
		substitutionHelper.removeTemplate(uuid);
		backupFile.delete();
	}
	
	@Test
	public void testUploadNestedZip() throws InvalidSyntaxException, InterruptedException, IOException {
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		Assert.assertNotNull(dataDirURL);
		ServiceChecker<SubstitutionHelper> componentChecker = createCheckerTrackedForCleanUp(SubstitutionHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		SubstitutionHelper substitutionHelper = getService(SubstitutionHelper.class);
		Assert.assertNotNull(substitutionHelper);
		
		File file = new File(dataDirURL.getPath() + "/templates/test4NestedZip.zip");
		// Entries inside subfolders keep their relative paths, so images/Logo_DIMC.png must end up
		// under <data>/<id>/images.
		String uuid = substitutionHelper.uploadTemplate(file);
		
		File texFile = new File(dataDirURL.getPath() + "/" + uuid + "/TestForZip.tex");
		Assert.assertTrue(texFile.exists());
		Assert.assertTrue(texFile.isFile());
		File imageFile = new File(dataDirURL.getPath() + "/" + uuid + "/images/Logo_DIMC.png");
		Assert.assertTrue(imageFile.exists());
		Assert.assertTrue(imageFile.isFile());
		
		File backupFile = new File(dataDirURL.getPath() + "/backup/" + uuid + ".zip");
		Assert.assertTrue(backupFile.exists());
		Assert.assertTrue(backupFile.isFile());
		
		Thread.sleep(5000);
		substitutionHelper.removeTemplate(uuid);
		backupFile.delete();
	}
	
	@Test
	public void testRemoveTemplate() throws InvalidSyntaxException, InterruptedException, IOException {
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		Assert.assertNotNull(dataDirURL);
		ServiceChecker<SubstitutionHelper> componentChecker = createCheckerTrackedForCleanUp(SubstitutionHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		SubstitutionHelper substitutionHelper = getService(SubstitutionHelper.class);
		Assert.assertNotNull(substitutionHelper);
		
		File file = new File(dataDirURL.getPath() + "/templates/TemplatingSimpleTest.tex");
		String uuid = substitutionHelper.uploadTemplate(file);
		
		File copiedFile = new File(dataDirURL.getPath() + "/" + uuid +  "/TemplatingSimpleTest.tex");
		Assert.assertTrue(copiedFile.exists());
		Assert.assertTrue(copiedFile.isFile());
		
		Thread.sleep(5000);
		// Removal must delete the unpacked files from disk; File.exists checks the disk again on
		// each call, so the same File object can be reused after removal.
		substitutionHelper.removeTemplate(uuid);
		
		Assert.assertFalse(copiedFile.exists());
		Assert.assertFalse(copiedFile.isFile());
	}
	
	@Test
	public void testConfiguration() throws InvalidSyntaxException, InterruptedException, IOException {
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		Assert.assertNotNull(dataDirURL);
		ServiceChecker<SubstitutionHelper> componentChecker = createCheckerTrackedForCleanUp(SubstitutionHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		SubstitutionHelper substitutionHelper = getService(SubstitutionHelper.class);
		Assert.assertNotNull(substitutionHelper);
		
		File file = new File(dataDirURL.getPath() + "/templates/TemplatingSimpleTest.tex");
		String uuid = substitutionHelper.uploadTemplate(file);
		
		// The two-argument getFactoryConfiguration returns the configuration with that factory PID
		// and name, and creates an empty one if none exists; the upload is expected to have filled
		// it already.
		Configuration config = getConfigAdmin().getFactoryConfiguration("TemplatingSubstitutionServiceImpl", uuid);
		Assert.assertNotNull(config.getProperties());
		Assert.assertEquals("TemplatingSimpleTest.tex", config.getProperties().get("template.file.name"));
		// template.path is the id folder itself, for example <data>/abc, and not the .tex file
		// inside it.
		Assert.assertEquals(dataDirURL.getPath() + "/" + uuid, config.getProperties().get("template.path"));
		
		Thread.sleep(5000);
		substitutionHelper.removeTemplate(uuid);
		
		config = getConfigAdmin().getFactoryConfiguration("TemplatingSubstitutionServiceImpl", uuid);
		// After removal, the same lookup creates a new configuration whose getProperties is null
		// until it is updated, so a null result shows that the uploaded configuration was deleted.
		Assert.assertNull(config.getProperties());
	}
	
	@Test
	public void testConfigurationForArchive() throws InvalidSyntaxException, InterruptedException, IOException {
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		Assert.assertNotNull(dataDirURL);
		ServiceChecker<SubstitutionHelper> componentChecker = createCheckerTrackedForCleanUp(SubstitutionHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		SubstitutionHelper substitutionHelper = getService(SubstitutionHelper.class);
		Assert.assertNotNull(substitutionHelper);
		
		File file = new File(dataDirURL.getPath() + "/templates/test4Zip.zip");
		String uuid = substitutionHelper.uploadTemplate(file);
		
		Configuration config = getConfigAdmin().getFactoryConfiguration("TemplatingSubstitutionServiceImpl", uuid);
		Assert.assertNotNull(config.getProperties());
		// For an archive, template.file.name holds the .tex entry found inside the zip, and
		// template.archive:binary points at the backup zip.
		Assert.assertEquals("TestForZip.tex", config.getProperties().get("template.file.name"));
		Assert.assertEquals(dataDirURL.getPath() + "/" + uuid, config.getProperties().get("template.path"));
		Assert.assertEquals(dataDirURL.getPath() + "/backup/" + uuid + ".zip", config.getProperties().get("template.archive:binary"));
		
		Thread.sleep(5000);
		
		File backupFile = new File(dataDirURL.getPath() + "/backup/" + uuid + ".zip");
		// The backup must still be present after the wait, while the template is still registered.
		Assert.assertTrue(backupFile.exists());
		Assert.assertTrue(backupFile.isFile());
		
		Thread.sleep(5000);
		substitutionHelper.removeTemplate(uuid);
		backupFile.delete();
		
		config = getConfigAdmin().getFactoryConfiguration("TemplatingSubstitutionServiceImpl", uuid);
		// A null result again shows that removeTemplate deleted the factory configuration for this
		// id.
		Assert.assertNull(config.getProperties());
		
	}
	
	@Test
	public void testServiceAftConfig() throws InvalidSyntaxException, InterruptedException, IOException {
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		Assert.assertNotNull(dataDirURL);
		ServiceChecker<SubstitutionHelper> componentChecker = createCheckerTrackedForCleanUp(SubstitutionHelper.class);
		Assert.assertNotNull(componentChecker);
		componentChecker.start();
		Assert.assertEquals(1, componentChecker.getCurrentCreateCount(true));
		SubstitutionHelper substitutionHelper = getService(SubstitutionHelper.class);
		Assert.assertNotNull(substitutionHelper);
		
		File file = new File(dataDirURL.getPath() + "/templates/TemplatingSimpleTest.tex");
		String uuid = substitutionHelper.uploadTemplate(file);
		
		Configuration config = getConfigAdmin().getFactoryConfiguration("TemplatingSubstitutionServiceImpl", uuid);
		Assert.assertNotNull(config.getProperties());
		Assert.assertEquals("TemplatingSimpleTest.tex", config.getProperties().get("template.file.name"));
		Assert.assertEquals(dataDirURL.getPath() + "/" + uuid, config.getProperties().get("template.path"));
		
		// The arguments are the uploaded configuration's factory PID, the id as its name, the
		// location "?" and the uploaded properties.
		Configuration configuration = createConfigForCleanup(config.getFactoryPid(), uuid, "?", config.getProperties());
		ServiceChecker<?> templatingSC = getServiceCheckerForConfiguration(configuration);
		Assert.assertNotNull(templatingSC);
		// Exactly one component must be created from this configuration.
		Assert.assertEquals(1, templatingSC.getCurrentCreateCount(true));
		
		// The substitution service has to be available once the component from the configuration
		// is created.
		TemplatingSubstitutionService subService = getService(TemplatingSubstitutionService.class);
		Assert.assertNotNull(subService);
		
		Thread.sleep(5000);
		substitutionHelper.removeTemplate(uuid);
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
