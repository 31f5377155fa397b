package com.ibm.di.connector;

// Stand-in for the integration server's connector interface.
public interface ConnectorInterface {
}
