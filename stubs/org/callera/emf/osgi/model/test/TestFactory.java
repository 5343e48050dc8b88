package org.callera.emf.osgi.model.test;

/**
 * Stand-in for the maker's EMF test model, with only the members the tests call.
 */
public class TestFactory {

	public static final TestFactory eINSTANCE = new TestFactory();

	public Person createPerson() {
		return new Person();
	}

	public Address createAddress() {
		return new Address();
	}

	public Contact createContact() {
		return new Contact();
	}

}
