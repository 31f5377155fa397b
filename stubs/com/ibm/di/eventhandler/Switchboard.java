package com.ibm.di.eventhandler;

import com.ibm.di.entry.Entry;
import com.ibm.di.server.Log;
import com.ibm.di.server.RSInterface;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the integration server's event handler base.
public abstract class Switchboard implements Runnable {
	private Map<String, Object> mParams = new HashMap<>();
	private RSInterface mParent;
	private Log mLog = new Log(System.out);
	private volatile boolean mExitRequested;

	public Object getParam(String name) {
		return mParams.get(name);
	}

	public void setParam(String name, Object value) {
		mParams.put(name, value);
	}

	public RSInterface getParent() {
		return mParent;
	}

	public void setParent(RSInterface parent) {
		mParent = parent;
	}

	public Log getLog() {
		return mLog;
	}

	public void setLog(Log log) {
		mLog = log;
	}

	public boolean getDebug() {
		return "true".equals(getParam("debug"));
	}

	public void logmsg(String msg) {
		mLog.logmsg(msg);
	}

	public void debug(String msg) {
		if (getDebug())
			logmsg(msg);
	}

	public void threadStarted(Object handler, Entry entry) {
		logmsg("thread started");
	}

	public void threadStopped(Object handler, Entry entry, Exception ex) {
		logmsg("thread stopped");
	}

	public boolean exitRequested() {
		return mExitRequested;
	}

	public void requestExit() {
		mExitRequested = true;
	}

	public void exitProcess(String msg, Exception ex) {
		logmsg(msg + ": " + ex);
		requestExit();
	}

	protected void dispatchEvent(Entry event) {
		logmsg("event " + event);
	}

	public void close() {
		requestExit();
	}
}
