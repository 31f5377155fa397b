package com.ibm.di.server;

import com.ibm.di.config.base.ConnectorConfigImpl;
import com.ibm.di.config.base.RawConnectorConfigImpl;
import com.ibm.di.config.interfaces.ConnectorConfig;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the integration server: holds its connector library.
public class RSInterface {
	private Map<String, ConnectorConfig> mConnectors = new HashMap<>();

	public ConnectorConfig getConnector(String ref) {
		return mConnectors.get(ref);
	}

	public void addConnector(String ref, String javaClass) {
		RawConnectorConfigImpl connection = new RawConnectorConfigImpl();
		connection.setJavaClass(javaClass);
		ConnectorConfigImpl config = new ConnectorConfigImpl();
		config.setConnectionConfig(connection);
		mConnectors.put(ref, config);
	}
}
