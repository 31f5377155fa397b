package com.ibm.di.connector;

import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.server.Log;
import com.ibm.di.server.RSInterface;

// Stand-in for the integration server's connector base.
public abstract class Connector implements ConnectorInterface {
	private RSInterface mRSInterface;
	private ConnectorConfig mConfig;
	private Log mLog = new Log(System.out);

	public void setRSInterface(RSInterface rs) {
		mRSInterface = rs;
	}

	public void setConfiguration(ConnectorConfig config) {
		mConfig = config;
	}

	public Object getParam(String name) {
		return mConfig.getConnectionConfig().get(name);
	}

	public void setParam(String name, Object value) {
		mConfig.getConnectionConfig().put(name, value);
	}

	public Log getLog() {
		return mLog;
	}

	public void setLog(Log log) {
		mLog = log;
	}
}
