package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.ConnectorConfig;

// Stand-in for the integration server's connector configuration.
public class ConnectorConfigImpl implements ConnectorConfig {
	private RawConnectorConfigImpl mConnectionConfig;

	public RawConnectorConfigImpl getConnectionConfig() {
		return mConnectionConfig;
	}

	public void setConnectionConfig(RawConnectorConfigImpl config) {
		mConnectionConfig = config;
	}

	public Object getClone() {
		ConnectorConfigImpl clone = new ConnectorConfigImpl();
		clone.setConnectionConfig((RawConnectorConfigImpl) mConnectionConfig.clone());
		return clone;
	}
}
