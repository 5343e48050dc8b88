/*
 * Integration tests that run inside an OSGi framework and exercise the templating substitution
 * service, which fills a LaTeX template from a context map. Most tests look up the data directory
 * published as a URL service, configure the service with a template file name and the templates
 * folder under that directory, and assert a create count of one before fetching the service. They
 * then put a populated model object or plain Java object into the context and either scan the
 * produced .tex text or check that a PDF, or on failure a log, appears under a per-run folder. One
 * test instead registers a Mockito mock of the service to check how substitute is stubbed to
 * delegate. The set-up helpers fill fixed sample values that the check helpers later search for in
 * the output.
 */
package org.callera.templating.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.UUID;

import org.callera.converter.api.TemplatingContextImpl;
import org.callera.converter.api.TemplatingSubstitutionService;
import org.callera.core.tests.AbstractOSGiTest;
import org.callera.core.tests.ServiceChecker;
import org.callera.emf.osgi.model.test.Address;
import org.callera.emf.osgi.model.test.Contact;
import org.callera.emf.osgi.model.test.ContactContextType;
import org.callera.emf.osgi.model.test.ContactType;
import org.callera.emf.osgi.model.test.Person;
import org.callera.emf.osgi.model.test.TestFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;

@RunWith(MockitoJUnitRunner.class)
public class TemplatingIntegrationTest extends AbstractOSGiTest {
	
	
	/**
	 * FrameworkUtil.getBundle returns null for a class not loaded by a bundle, so this constructor
	 * only succeeds when the test runs as a bundle inside a framework.
	 */
	public TemplatingIntegrationTest() {
		super(FrameworkUtil.getBundle(TemplatingIntegrationTest.class).getBundleContext());
	}

	@Test
	public void testEObjectSubstitution() throws IOException, InterruptedException, InvalidSyntaxException {
		
		/*
		 * Output-File to check for template-substitution.
		 */
		String outputFile =  System.getProperty("java.io.tmpdir") + "/OutputEObjectSimpleSubstitution.tex";
		File f = new File(outputFile);
		// Removes output left by an earlier run, so the content check below reads only what this
		// run writes; a directory at that path is left in place.
		if(f.exists() && !f.isDirectory())
			f.delete();
		
		/*
		 * Creation of properties-Dictionary for TemplatingSubstitutionServiceImpl-Configuration.
		 */
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		// The data directory is published as a URL service marked gecko.data.dir=true.
		URL dataDirURL = getService(filter, 6000);
		assertNotNull(dataDirURL);
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put("template.file.name", "TemplatingTestEObjectTemplate.tex");
		// The service reads both keys to find the template; the folder is the URL's path component
		// plus "/templates", with no scheme.
		properties.put("template.path", dataDirURL.getPath() + "/templates");
		
		/*
		 * ServiceCheckers to ensure the service are registered.
		 */
		Configuration configuration = createConfigForCleanup("TemplatingSubstitutionServiceImpl", "test", "?", properties);
		// The assertion expects exactly one service instance created from this configuration
		// before the service is looked up.
		ServiceChecker<?> templatingSC = getServiceCheckerForConfiguration(configuration);
		assertNotNull(templatingSC);
		assertEquals(1, templatingSC.getCurrentCreateCount(true));
		
		// testPojoSubstitution uses the same configuration name "test" and differs only in the
		// template file name.
		TemplatingSubstitutionService subService = getService(TemplatingSubstitutionService.class);
		assertNotNull(subService);
		
		/*
		 * Initialization of EObject Person, which is used in the templates.
		 */
		Person person = TestFactory.eINSTANCE.createPerson();
		setEObject(person);
		
		/*
		 * A new context with the EObject Person.
		 */
		TemplatingContextImpl context = new TemplatingContextImpl();
		// The key is the variable name the template uses to reach the model object.
		context.getProperties().put("person", person);
		
		/*
		 * Produces the tex-File from the given context.
		 */
		subService.produceTexFile(context, f);
		
		/*
		 * Finally check each attribute of the Person and its context.
		 */
		checkSubstitution(outputFile, person);
		
		// Cleans up the output so the temp directory does not keep it between runs.
		f.delete();
	}
	
	@Test
	public void testByteSubstitution() throws IOException, InterruptedException, InvalidSyntaxException {
		
		/*
		 * Creation of properties-Dictionary for TemplatingSubstitutionServiceImpl-Configuration.
		 */
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		assertNotNull(dataDirURL);
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put("template.file.name", "TemplatingSimpleTest.tex");
		properties.put("template.path", dataDirURL.getPath() + "/templates/");
		// The random UUID names the configuration and, passed to substitute, names the output
		// folder under the data directory, so repeated runs write to separate folders.
		String uuid = UUID.randomUUID().toString();
		
		/*
		 * ServiceCheckers to ensure the service are registered.
		 */
		Configuration configuration = createConfigForCleanup("TemplatingSubstitutionServiceImpl", uuid, "?", properties);
		ServiceChecker<?> templatingSC = getServiceCheckerForConfiguration(configuration);
		assertNotNull(templatingSC);
		assertEquals(1, templatingSC.getCurrentCreateCount(true));
		
		
		
		TemplatingSubstitutionService subService = getService(TemplatingSubstitutionService.class);
		assertNotNull(subService);
		
		/*
		 * Initialization of EObject Person, which is used in the templates.
		 */
		Person person = TestFactory.eINSTANCE.createPerson();
		setEObject(person);
		
		/*
		 * A new context with the EObject Person.
		 */
		TemplatingContextImpl context = new TemplatingContextImpl();
		context.getProperties().put("person", person);
		
		/*
		 * Substitutes the template for the given context into a PDF.
		 */
		String pdfName = "name";
		// The result lands at <data dir>/<uuid>/<pdfName>.pdf, so with pdfName "name" the check
		// below looks for name.pdf in the uuid folder.
		subService.substitute(context, uuid, pdfName);
		
		/*
		 * Check, if substitution worked and the PDF-File was created.
		 */
		File pdfFile = new File(dataDirURL.getPath() + "/" + uuid + "/name.pdf");
		assertTrue(pdfFile.exists());
		assertTrue(pdfFile.isFile());
		
		// The PDF is deleted first because File.delete removes a directory only when it is empty;
		// any other file left in the folder keeps the directory in place.
		pdfFile.delete();
		File dir = new File(dataDirURL.getPath() + "/" + uuid);
		dir.delete();
	}
	
	@Test
	public void testByteSubstitutionMock() throws IOException, InterruptedException, InvalidSyntaxException {
		
		/*
		 * Creation of properties-Dictionary for TemplatingSubstitutionServiceImpl-Configuration.
		 */
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		assertNotNull(dataDirURL);
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put("template.file.name", "TemplatingSimpleTest.tex");
		properties.put("template.path", dataDirURL.getPath() + "/templates/");
		// The properties only need to go into the service registration here; no configuration
		// object is created in this test.
		String uuid = UUID.randomUUID().toString();
		
		
		
		/*
		 * Mock registration and building serviceChecker
		 */
		TemplatingSubstitutionService subService = mock(TemplatingSubstitutionService.class);
		// Registering the mock directly puts it in the service registry under the same properties
		// the real service would be configured with.
		ServiceRegistration<TemplatingSubstitutionService> serviceReg = getBundleContext()
				.registerService(TemplatingSubstitutionService.class, subService, properties);
		ServiceChecker<TemplatingSubstitutionService> serviceChecker = createCheckerTrackedForCleanUp(TemplatingSubstitutionService.class);
		serviceChecker.start();
		// One tracked instance means the mock's registration was seen before the lookup below.
		assertEquals(1, serviceChecker.getCurrentCreateCount(true));
		
		/*
		 * Tries to get the mocked service.
		 */
		TemplatingSubstitutionService service = getService(TemplatingSubstitutionService.class);
		assertNotNull(service);
		
		/*
		 * Initialization of EObject Person, which is used in the templates.
		 */
		Person person = TestFactory.eINSTANCE.createPerson();
		setEObject(person);
		
		/*
		 * A new context with the EObject Person.
		 */
		TemplatingContextImpl context = new TemplatingContextImpl();
		context.getProperties().put("person", person);
		
		/*
		 * Actually test the substitution.
		 */
		String pdfName = "name";
		// The stub matches only these exact three arguments; its answer calls produceTexFile on
		// the same mock with the .tex path in the uuid folder, so the later verify can see that
		// nested call. produceTexFile itself is not stubbed, so it returns the mock's default
		// value and writes no file.
		when(service.substitute(context, uuid, pdfName)).thenAnswer(new Answer<Object>() {
            public Object answer(InvocationOnMock invocation) throws Throwable {
                Object[] args = invocation.getArguments();
				return service.produceTexFile((TemplatingContextImpl)  args[0], new File(dataDirURL.getPath() + "/" + uuid + "/"  + pdfName + ".tex"));
            }
        });
		// This call is what runs the answer above and so triggers the nested produceTexFile call.
		service.substitute(context, uuid, pdfName);
		
		/*
		 * Verify invoking of substitution-Method. Afterwards that produceTexFile has indeed been invoked with the given arguments.
		 */
		verify(service, times(1)).substitute(context, uuid, pdfName);
		// File.equals compares abstract paths, so a new File built from the same string matches
		// the one passed inside the answer.
		verify(service, times(1)).produceTexFile(context, new File(dataDirURL.getPath() + "/" + uuid + "/"  + pdfName + ".tex"));
		verify(service).substitute(context, uuid, pdfName);
		
		// Unregistering removes the mock from the registry so later lookups by class in other
		// tests do not get it.
		serviceReg.unregister();
	}
	
	@Test
	public void testPojoSubstitution() throws IOException, InterruptedException, InvalidSyntaxException {
		
		String outputFile =  System.getProperty("java.io.tmpdir") + "/OutputPojoSimpleSubstitution.tex";
		File f = new File(outputFile);
		if(f.exists() && !f.isDirectory())
			f.delete();
		
		Filter filter = FrameworkUtil.createFilter("(gecko.data.dir=true)");
		URL dataDirURL = getService(filter, 6000);
		assertNotNull(dataDirURL);
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put("template.file.name", "TemplatingTestPojoTemplate.tex");
		properties.put("template.path", dataDirURL.getPath() + "/templates");
		
		Configuration configuration = createConfigForCleanup("TemplatingSubstitutionServiceImpl", "test", "?", properties);
		ServiceChecker<?> templatingSC = getServiceCheckerForConfiguration(configuration);
		assertNotNull(templatingSC);
		assertEquals(1, templatingSC.getCurrentCreateCount(true));
		
		TemplatingSubstitutionService subService = getService(TemplatingSubstitutionService.class);
		assertNotNull(subService);
		
		// setPojo fills the object with the fixed values that checkPojoSubstitution searches for.
		SimpleJavaClass simplePojo = new SimpleJavaClass();
		setPojo(simplePojo);
		
		TemplatingContextImpl context = new TemplatingContextImpl();
		// "simplePojo" is the variable name the POJO template looks up.
		context.getProperties().put("simplePojo", simplePojo);
		
		subService.produceTexFile(context, f);
		
		checkPojoSubstitution(outputFile, simplePojo);
		
		f.delete();
	}
	
	@Test
	public void testSubstitutionErrors() throws IOException, InvalidSyntaxException {
		URL dataDirURL = getService(FrameworkUtil.createFilter("(gecko.data.dir=true)"), 6000);
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put("template.file.name", "TemplatingSimpleTest.tex");
		properties.put("template.path", dataDirURL.getPath() + "/templates");
		String uuid = UUID.randomUUID().toString();
		Configuration configuration = createConfigForCleanup("TemplatingSubstitutionServiceImpl", uuid, "?", properties);
		// The checker is created and read in one step; the count of one shows the configured
		// instance is up before lookup.
		assertEquals(1, getServiceCheckerForConfiguration(configuration).getCurrentCreateCount(true));
		TemplatingSubstitutionService subService = getService(TemplatingSubstitutionService.class);
		
		// A context without the template's "person" fails to fill the template.
		TemplatingContextImpl context = new TemplatingContextImpl();
		assertThrows(IOException.class, () -> subService.produceTexFile(context, new File(dataDirURL.getPath() + "/" + uuid + "/empty.tex")));
		
		// An unescaped "#" in a value makes pdflatex fail, which must not pass for a PDF.
		Person person = TestFactory.eINSTANCE.createPerson();
		setEObject(person);
		person.setFirstName("Emil #1");
		context.getProperties().put("person", person);
		// The same context object is reused, now holding the person whose first name contains "#".
		assertThrows(IOException.class, () -> subService.substitute(context, uuid, "name"));
		// The log stays for the reader.
		assertTrue(new File(dataDirURL.getPath() + "/" + uuid + "/name.log").exists());
	}
	
	/**
	 * For the name, the address and then each contact in turn, it reopens the file and scans all
	 * lines; a group passes as soon as any one of its values appears, so a line holding only
	 * "Tester" already satisfies the name check. Contact context and type are matched by their
	 * enum toString text.
	 */
	private void checkSubstitution(String outputFile, Person person) throws IOException {
		String line = null;
		try (BufferedReader nameReader = new BufferedReader(new FileReader(outputFile))) {
			boolean containsName = false;
			while((line = nameReader.readLine()) != null) {
				// Reading continues to the end of the file but the test is no longer evaluated, so
				// a later non-matching line cannot reset the flag to false.
				if (containsName) continue;
				containsName = line.contains(person.getFirstName()) || line.contains(person.getLastName());
			}
			assertTrue(containsName);
		}
		try (BufferedReader addressReader = new BufferedReader(new FileReader(outputFile))) {
			boolean containsAddress = false;
			while((line = addressReader.readLine()) != null) {
				if (containsAddress) continue;
				containsAddress = line.contains(person.getAddress().getStreet()) || line.contains(person.getAddress().getCity()) ||
						line.contains(person.getAddress().getZip());
			}
			assertTrue(containsAddress);
		}
		for(Contact contact : person.getContact()) {
			try (BufferedReader contactReader = new BufferedReader(new FileReader(outputFile))) {
				boolean containsContact = false;
				while((line = contactReader.readLine()) != null) {
					if (containsContact) continue;
					containsContact = line.contains(contact.getContext().toString()) || line.contains(contact.getType().toString()) ||
							line.contains(contact.getValue());
				}
				assertTrue(containsContact);
			}
		}
	}
	
	/**
	 * Each value gets its own pass over the file and must appear as a substring of some line; with
	 * setPojo's data that means "Simple Java Class", "7", "0" to "4", "ID" and "5" to "8".
	 */
	private void checkPojoSubstitution(String outputFile, SimpleJavaClass simplePojo) throws IOException {
		String line = null;
		try (BufferedReader nameReader = new BufferedReader(new FileReader(outputFile))) {
			boolean containsName = false;
			while((line = nameReader.readLine()) != null) {
				if (containsName) continue;
				containsName = line.contains(simplePojo.getName());
			}
			assertTrue(containsName);
		}
		try (final BufferedReader numReader = new BufferedReader(new FileReader(outputFile))) { 
			boolean containsNum = false;
			while((line = numReader.readLine()) != null) {
				if (containsNum) continue;
				containsNum = line.contains(String.valueOf(simplePojo.getNum()));
			}
			assertTrue(containsNum);
		}
		// One reader per list element, so setPojo's five strings cost five passes over the file.
		for(String s : simplePojo.getList()) {
			try (BufferedReader stringReader = new BufferedReader(new FileReader(outputFile))) {
				boolean containsString = false;
				while((line = stringReader.readLine()) != null) {
					if (containsString) continue;
					containsString = line.contains(s);
				}
				assertTrue(containsString);
			}
		}
		try (BufferedReader propertyReader = new BufferedReader(new FileReader(outputFile))) {
			boolean containsPropertyId = false;
			while((line = propertyReader.readLine()) != null) {
				if (containsPropertyId) continue;
				containsPropertyId = line.contains(simplePojo.getProperty().getId());
			}
			assertTrue(containsPropertyId);
		}
		// numList holds 5, 6, 7 and 8 from setPojo, so this runs four passes, each matching the
		// number's decimal text.
		for(Integer i : simplePojo.getProperty().getNumList()) {
			try (BufferedReader integerReader = new BufferedReader(new FileReader(outputFile))) {
				boolean containsInteger = false;
				while((line = integerReader.readLine()) != null) {
					if (containsInteger) continue;
					containsInteger = line.contains(String.valueOf(i));
				}
				assertTrue(containsInteger);
			}
		}
	}

	/**
	 * Gives the person a name, an address and two contacts with different context, type and value,
	 * so each contact check has values of its own to find.
	 */
	private void setEObject(Person person) {
		person.setFirstName("Emil");
		person.setLastName("Tester");
		Address address  = TestFactory.eINSTANCE.createAddress();
		address.setCity("Sampletown");
		address.setStreet("Sample Street 1");
		address.setZip("12345");
		person.setAddress(address);
		Contact contact1 = TestFactory.eINSTANCE.createContact();
		contact1.setContext(ContactContextType.HOME);
		contact1.setType(ContactType.EMAIL);
		contact1.setValue("sample.user@mail.example");
		person.getContact().add(contact1);
		Contact contact2 = TestFactory.eINSTANCE.createContact();
		contact2.setContext(ContactContextType.WORK);
		contact2.setType(ContactType.MOBILE);
		contact2.setValue("0123456789");
		person.getContact().add(contact2);
	}
	
	/**
	 * The first loop adds "0" to "4"; the second adds 5 to 8, since 9 is excluded.
	 */
	private void setPojo(SimpleJavaClass simplePojo) {
		simplePojo.setName("Simple Java Class");
		simplePojo.setNum(7);
		for(int i = 0; i < 5; i++) {
			simplePojo.getList().add(String.valueOf(i));
		}
		final AnotherSimpleClass property = new AnotherSimpleClass();
		property.setId("ID");
		for(int i = 5; i < 9; i++) {
			property.getNumList().add(Integer.valueOf(i));
		}
		simplePojo.setProperty(property);
	}

	/**
	 * Prints a banner to standard output and sets up no state for the tests.
	 */
	@Override
	public void doBefore() {
		System.out.println("-----------------------------");
		System.out.println("Starting Test");
		System.out.println("-----------------------------");
	}

	/**
	 * Left empty; the tests that remove their files do so themselves.
	 */
	@Override
	public void doAfter() {
	}

}
