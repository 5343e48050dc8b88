package org.callera.converter.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The objects handed to a template, each under the name the template uses for it.
 */
public class TemplatingContextImpl {

	private final Map<String, Object> properties = new HashMap<>();

	/**
	 * @return the map the caller fills; never null
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

}
