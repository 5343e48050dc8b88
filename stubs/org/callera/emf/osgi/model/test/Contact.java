package org.callera.emf.osgi.model.test;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Stand-in for the maker's EMF test model, with only the members the tests call.
 */
public class Contact extends MinimalEObjectImpl.Container {

	private ContactContextType context;
	private ContactType type;
	private String value;

	public ContactContextType getContext() {
		return context;
	}

	public void setContext(ContactContextType context) {
		this.context = context;
	}

	public ContactType getType() {
		return type;
	}

	public void setType(ContactType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
