/*
 * Abstract base for a proxied class: keeps a name-to-method table that incoming requests are
 * dispatched through, plus per-name call counts and summed milliseconds. Subclasses register
 * methods with insert, and both the name and the logger are derived from the runtime class name.
 */
package com.qualabex.java.proxy;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JavaProxyClass implements Timings {

	public String mEol = System.lineSeparator();
	private Map<String, JavaProxyMethod> mMethods = null;

	protected String mClassName = null;
	protected JavaProxyVM mJavaProxyVM = null;
	protected Logger mLogger = null;
	private Map<String, Long> mTimingsCalls = null;
	private Map<String, Long> mTimingsMillis = null;

	protected JavaProxyClass(JavaProxyVM javaProxyVM) {
		mMethods = new HashMap<String, JavaProxyMethod>();
		mJavaProxyVM = javaProxyVM;
		mClassName = getClass().getSimpleName();
		// Drops the last three characters of the simple name, so JNIInvokeJPC becomes JNIInvoke
		// with logger DF.JNIInvoke.JavaProxyClass; a simple name shorter than three characters
		// makes substring throw.
		mClassName = mClassName.substring(0, mClassName.length() - 3);
		mLogger = LoggerFactory.getLogger("DF." + mClassName + ".JavaProxyClass");
		mLogger.debug("Created {} instance", mClassName);
	} // JavaProxyClass constructor

	protected void clear() {
		mMethods.clear();
	} // clear

	protected synchronized void insert(String name, JavaProxyMethod method) {
		// A second method under the same name is rejected rather than replacing the first.
		if (mMethods.containsKey(name)) {
			throw new IllegalArgumentException(
				"JavaProxyClass '" + getClass().getName()
				+ "' declared duplicate '" + name + "' methods.");
		} // if

		mMethods.put(name, method);
	} // insert

	public Logger getLogger() {
		return mLogger;
	} // getLogger

	public synchronized JavaProxyMethod getMethod(String name) {
		return mMethods.get(name);
	} // getMethod

	public String getName() {
		return mClassName;
	} // getName

	public synchronized void updateTimings(String name, long millis) {
		// Both maps are created lazily on the first update; writeTimings does nothing until then.
		if ((null == mTimingsCalls) && (null == mTimingsMillis)) {
			mTimingsCalls = new HashMap<String, Long>();
			mTimingsMillis = new HashMap<String, Long>();
		} // if

		Long value;
		// For example, calls of 5 ms and then 7 ms under one name leave a count of 2 and a total
		// of 12.
		if (null == (value = mTimingsCalls.get(name))) {
			mTimingsCalls.put(name, 1L);
		} else {
			mTimingsCalls.put(name, value + 1);
		} // if-else

		if (null == (value = mTimingsMillis.get(name))) {
			mTimingsMillis.put(name, millis);
		} else {
			mTimingsMillis.put(name, value + millis);
		} // if-else
	} // updateTimings

	public synchronized void writeTimings(String loggerName) {
		if ((null == mTimingsCalls) || (null == mTimingsMillis)) {
			return;
		} // if

		Logger logger;
		// A null name logs to this class's own logger.
		if (null == loggerName) {
			logger = mLogger;
		} else {
			logger = LoggerFactory.getLogger(loggerName);
		} // if-else

		for (String key : mTimingsMillis.keySet()) {
			logger.info("{}: {}, {}", key, mTimingsCalls.get(key), mTimingsMillis.get(key));
		} // for
	} // writeTimings
} // JavaProxyClass
