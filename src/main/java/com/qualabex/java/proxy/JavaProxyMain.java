/*
 * Starts the proxy process: parses the command line, sets up logging, creates a JavaProxyClient
 * carrying the JNIInvokeJPC class, and forwards root log4j output to the peer through a
 * JavaProxyAppender. The main thread then blocks until the connection reports closure. Afterwards
 * it flushes and detaches the appender, stops WLPBase and releases the client.
 */
package com.qualabex.java.proxy;

import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class JavaProxyMain {

	private static String mHost = "localhost";
	private static int mPort = -1;
	private static JNIInvokeJPC mJNIInvoke = null;
	private static JavaProxyClient mClient = null;
	private static JavaProxyAppender mJavaProxyAppender = null;

	public static void main(String[] args) {
		DefaultLog4j log4j = new DefaultLog4j();
		int exit = 0;
		Logger log = null;
		org.apache.log4j.Logger l4jRoot = null;
		String key = "<unspecified>";
		String logcfg = null;

		// exit is raised before each stage so the exit status shows which stage failed: 1 wrong
		// argument count, 2 bad option, 3 missing -p or -k, 4 startup failure.
		exit++;
		// Four is the fewest arguments that can carry the required -p and -k with their values.
		if ((4 > args.length) || (9 < args.length)) {
			System.err.println("Usage: java com.qualabex.java.proxy.JavaProxyMain [-h <host>] -p <port> -k <key> [-logcfg <cfgFile>]");
			System.exit(exit);
		} // if

		exit++;
		for (int iArg = 0; iArg < args.length; iArg++) {
			if (args[iArg].equals("-h")) {
				iArg++;
				if (iArg >= args.length) {
					System.err.println(args[iArg - 1] + " requires a value");
					System.exit(exit);
				} // if
				mHost = args[iArg];
			} else if (args[iArg].equals("-k")) {
				iArg++;
				if (iArg >= args.length) {
					System.err.println(args[iArg - 1] + " requires a value");
					System.exit(exit);
				} // if
				key = args[iArg];
			} else if (args[iArg].equals("-logcfg")) {
				iArg++;
				if (iArg >= args.length) {
					System.err.println(args[iArg - 1] + " requires a value");
					System.exit(exit);
				} // if
				logcfg = args[iArg];
			} else if (args[iArg].equals("-p")) {
				iArg++;
				if (iArg >= args.length) {
					System.err.println(args[iArg - 1] + " requires a value");
					System.exit(exit);
				} // if
				try {
					mPort = Integer.parseInt(args[iArg]);
				} catch (NumberFormatException ex) {
					System.err.println(
						args[iArg - 1] + " value '" + args[iArg] + "' is not a valid integer");
					System.exit(exit);
				} // try
			} else {
				System.err.println(args[iArg] + " is an unknown option");
				System.exit(exit);
			} // if-elseif-else
		} // for

		exit++;
		// The port stays at -1 unless -p gave a value; a negative parsed port is rejected too,
		// while 0 passes.
		if (0 > mPort) {
			System.err.println("-p was not specified or was specified with an invalid value");
			System.exit(exit);
		} else if (key.equals("<unspecified>")) {
			System.err.println("-k was not specified or was specified with an invalid value");
			System.exit(exit);
		} // if
		// The key is also published as the key system property.
		System.setProperty("key", key);

		exit++;
		// The appender is assigned only after the client exists, so both callbacks check it for
		// null and do nothing before then.
		final class Callbacks implements JavaProxyMainCallbacks {
			public void configureLoggers(RowSet loggers) {
				try {
					if (null != mJavaProxyAppender) {
						mJavaProxyAppender.configureLoggers(loggers);
					} // if
				} finally {
					loggers = null;
				} // try-finally
			} // configureLoggers

			public void flushLines() {
				if (null != mJavaProxyAppender) {
					mJavaProxyAppender.writeLines();
				} // if
			} // flushLines
		} // Callbacks

		try {
			log4j.setDefaults(logcfg);
			l4jRoot = org.apache.log4j.Logger.getRootLogger();
			log = LoggerFactory.getLogger("DF.JavaProxyMain");

			mJNIInvoke = new JNIInvokeJPC(new JavaProxyVM(null, null));
			Callbacks callbacks = new Callbacks();
			mClient = new JavaProxyClient(mJNIInvoke, mHost, mPort, key, null, callbacks);
			mJavaProxyAppender = new JavaProxyAppender(mClient);
			l4jRoot.addAppender(mJavaProxyAppender);
			log4j.clearDefaults();

			// Removing the root java.util.logging handlers and installing the SLF4J bridge routes
			// JUL records through SLF4J instead of the handlers the root logger had.
			java.util.logging.Logger jul = LogManager.getLogManager().getLogger("");
			Handler[] handlers = jul.getHandlers();
			for (int i = 0; i < handlers.length; i++) {
				jul.removeHandler(handlers[i]);
			} // for
			SLF4JBridgeHandler.install();

			// Blocks until the client's close handler counts down its latch; interrupts are
			// ignored while waiting.
			mClient.awaitClose();

			if (null != mJavaProxyAppender) {
				l4jRoot.removeAppender(mJavaProxyAppender);
				// Closing the appender sends any buffered lines before WLPBase is stopped.
				mJavaProxyAppender.close();
			} // if
			WLPBase.stop();
		} catch (Exception ex) {
			String errMsg = "Failed to initialize Java proxy."
				+ System.getProperty("line.separator")
				+ ex.getClass().getName()
				+ System.getProperty("line.separator")
				+ ex.getMessage();
			if (null != log) {
				log.error(errMsg);
			} else {
				System.err.println(errMsg);
			} // if-else
			System.exit(exit);
		} finally {
			log4j = null;
			// Clears the method table and closes the client once the wait ends; closing an already
			// closed client returns at once.
			if (null != mJNIInvoke) {
				mJNIInvoke.clear();
				mJNIInvoke = null;
			} // if
			if (null != mClient) {
				mClient.close();
				mClient = null;
			} // if
		} // try-catch-finally
	} // main
} // JavaProxyMain
