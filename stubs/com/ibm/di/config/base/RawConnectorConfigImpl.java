package com.ibm.di.config.base;

import java.util.HashMap;

// Stand-in for the integration server's connection configuration.
public class RawConnectorConfigImpl extends HashMap<String, Object> {
	private String mJavaClass;

	public String getJavaClass() {
		return mJavaClass;
	}

	public void setJavaClass(String javaClass) {
		mJavaClass = javaClass;
	}
}
