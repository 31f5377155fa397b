package com.ibm.di.config.interfaces;

import com.ibm.di.config.base.RawConnectorConfigImpl;

// Stand-in for the integration server's connector configuration.
public interface ConnectorConfig {
	Object getClone();

	RawConnectorConfigImpl getConnectionConfig();
}
