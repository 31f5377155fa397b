package com.ibm.di.entry;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

// Stand-in for the integration server's entry.
public class Entry {
	private Map<String, Object> mAttributes = new TreeMap<>();
	private Map<String, Object> mProperties = new HashMap<>();

	/**
	 * Returns the stored value itself; the integration server's Entry returns an Attribute object.
	 */
	public Object getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		mAttributes.put(name, value);
	}

	public Object getProperty(String name) {
		return mProperties.get(name);
	}

	public void setProperty(String name, Object value) {
		mProperties.put(name, value);
	}

	public String toString() {
		return mAttributes.toString();
	}
}
