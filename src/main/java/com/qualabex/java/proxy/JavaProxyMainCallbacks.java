/*
 * Lets the client push logger level settings and flush buffered log lines.
 */
package com.qualabex.java.proxy;

import com.qualabex.wlp.RowSet;

public interface JavaProxyMainCallbacks {
	public void configureLoggers(RowSet loggers);
	public void flushLines();
} // JavaProxyMainCallbacks
