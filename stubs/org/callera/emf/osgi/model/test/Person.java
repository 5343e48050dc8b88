/*
 * Holds first and last name, an address and an initially empty contact list as plain fields.
 */
package org.callera.emf.osgi.model.test;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Stand-in for the maker's EMF test model, with only the members the tests call.
 */
public class Person extends MinimalEObjectImpl.Container {

	private String firstName;
	private String lastName;
	private Address address;
	private final EList<Contact> contact = new BasicEList<>();

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public EList<Contact> getContact() {
		return contact;
	}

}
