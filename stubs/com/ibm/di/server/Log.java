package com.ibm.di.server;

import java.io.PrintStream;

// Stand-in for the integration server's log.
public class Log {
	private PrintStream mOut;
	private boolean mDebug;

	public Log(PrintStream out) {
		mOut = out;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public void logmsg(String msg) {
		mOut.println(msg);
	}

	public void debug(String msg) {
		if (mDebug)
			logmsg(msg);
	}
}
