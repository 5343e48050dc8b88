package org.callera.templating.tests;

import java.util.ArrayList;
import java.util.List;

public class AnotherSimpleClass {
	
	private String id;
	/**
	 * The list starts empty and non-null; callers fill it through getNumList.
	 */
	private List<Integer> numList = new ArrayList<>();
	
	/**
	 * Sets the id
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	public List<Integer> getNumList() {
		return numList;
	}

}
