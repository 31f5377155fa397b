package com.ibm.di.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

// Stand-in for the integration server's message bundle reader.
public class ResourceHash {
	private ResourceBundle mBundle;

	public ResourceHash(String name) {
		mBundle = ResourceBundle.getBundle(name);
	}

	public String getString(String key) {
		return mBundle.getString(key);
	}

	public String getString(String key, String arg) {
		return MessageFormat.format(getString(key), arg);
	}
}
