package org.callera.emf.osgi.model.test;

/**
 * Stand-in for the maker's EMF test model, with only the members the tests call.
 */
public enum ContactType {
	EMAIL, MOBILE
}
