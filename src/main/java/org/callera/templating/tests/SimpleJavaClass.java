/*
 * Mutable bean holding a name, an int, a list of strings and a nested AnotherSimpleClass, read and
 * written through plain getters and setters.
 */
package org.callera.templating.tests;

import java.util.ArrayList;
import java.util.List;

public class SimpleJavaClass {
	
	private String name;
	private int num;
	/**
	 * There is no setter for the list; getList returns this same instance, so callers fill it in
	 * place.
	 */
	private List<String> list = new ArrayList<>();
	/**
	 * Starts as a new instance, so getProperty returns non-null until setProperty(null) is called.
	 */
	private AnotherSimpleClass property = new AnotherSimpleClass();
		
	/**
	 * Sets the name
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Sets the num
	 */
	public void setNum(int num) {
		this.num = num;
	}
	
	/**
	 * Sets the property
	 */
	public void setProperty(AnotherSimpleClass property) {
		this.property = property;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the num
	 */
	public int getNum() {
		return num;
	}
	
	public List<String> getList() {
		return list;
	}
	
	public AnotherSimpleClass getProperty() {
		return property;
	}
		
	

}
