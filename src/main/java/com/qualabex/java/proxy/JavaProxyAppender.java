/*
 * Buffers log4j events as rows of a five-column RowSet (logger name, numeric level, message) and
 * sends them in batches of twenty to the client as a JNICallback LogLines request. append fills
 * the buffer under the instance lock. writeLines sends the buffer and resets it, and close flushes
 * once more and drops the client. configureLoggers works the other way, turning received name and
 * level rows into log4j level settings with the same 1 to 7 codes.
 */
package com.qualabex.java.proxy;

import com.qualabex.wlp.Request;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class JavaProxyAppender extends AppenderSkeleton {

	private JavaProxyClientCallbacks mClient = null;

	/**
	 * Set while an event is being stored or sent, so an event logged on this same thread during
	 * that work is dropped instead of recursing; the lock alone is reentrant and would not stop
	 * it.
	 */
	private Boolean mGuard = false;
	private RowSet mLogLines = null;
	private int mLogLine = 0;
	private int mLogLineMax = 20;
	private final Class<?>[] mLogLineColumns = {
		String.class, Short.class, String.class, Integer.class, String.class
	};

	protected synchronized void append(LoggingEvent loggingEvent) {
		if (mGuard) {
			return;
		} // if

		if (null == loggingEvent) {
			return;
		} // if

		if (null == mClient) {
			return;
		} // if

		// Events from loggers under this prefix are never buffered.
		if (loggingEvent.getLoggerName().startsWith("DF.WireLevelProtocol.Java")) {
			return;
		} // if

		try {
			mGuard = true;
			if (null == mLogLines) {
				mLogLines = WLPBase.newExpandingRowSet(mLogLineColumns);
			} // if

			mLogLines.setObject(mLogLine, 0, loggingEvent.getLoggerName());
			// Level codes run from TRACE 1 up to FATAL 6; any other level, such as ALL, OFF or a
			// custom level, is stored as 7.
			if (Level.TRACE == loggingEvent.getLevel()) {
				mLogLines.setObject(mLogLine, 1, (short)1);
			} else if (Level.DEBUG == loggingEvent.getLevel()) {
				mLogLines.setObject(mLogLine, 1, (short)2);
			} else if (Level.INFO == loggingEvent.getLevel()) {
				mLogLines.setObject(mLogLine, 1, (short)3);
			} else if (Level.WARN == loggingEvent.getLevel()) {
				mLogLines.setObject(mLogLine, 1, (short)4);
			} else if (Level.ERROR == loggingEvent.getLevel()) {
				mLogLines.setObject(mLogLine, 1, (short)5);
			} else if (Level.FATAL == loggingEvent.getLevel()) {
				mLogLines.setObject(mLogLine, 1, (short)6);
			} else {
				mLogLines.setObject(mLogLine, 1, (short)7);
			} // if-else
			// Columns 2 and 3 stay unset; the post-increment moves to the next row, so the
			// twentieth event makes mLogLine 20 and triggers a flush.
			mLogLines.setObject(mLogLine++, 4, loggingEvent.getRenderedMessage());

			if (mLogLineMax <= mLogLine) {
				writeLines();
			} // if
		} finally {
			mGuard = false;
		} // finally
	} // append

	public synchronized void close() {
		if (null == mClient) {
			return;
		} // if
		writeLines();
		// With the client cleared, every later append returns early.
		mClient = null;
	} // close

	public void configureLoggers(RowSet loggers) {
		try {
			for (int iRow = 0; iRow < loggers.getRowCount(); iRow++) {
				String category = (String)loggers.getObject(iRow, 0);
				Short level = (Short)loggers.getObject(iRow, 1);
				Logger logger = LogManager.getLogger(category);
				// Codes match those written by append except 7, which here turns the logger off;
				// any other code falls back to INFO.
				switch (level) {
				case 1: // TRACE
					logger.setLevel(Level.TRACE);
					break;
				case 2: // DEBUG
					logger.setLevel(Level.DEBUG);
					break;
				case 3: // INFO
					logger.setLevel(Level.INFO);
					break;
				case 4: // WARN
					logger.setLevel(Level.WARN);
					break;
				case 5: // ERROR
					logger.setLevel(Level.ERROR);
					break;
				case 6: // FATAL
					logger.setLevel(Level.FATAL);
					break;
				case 7: // OFF
					logger.setLevel(Level.OFF);
					break;
				default:
					logger.setLevel(Level.INFO);
					break;
				} // switch
			} // for
		} finally {
			loggers = null;
		} // finally
	} // configureLoggers

	public boolean requiresLayout() {
		return false;
	} // requiresLayout

	public synchronized void writeLines() {

		if (null == mLogLines) {
			return;
		} // if

		// On any send failure the client is closed and dropped, so later appends are ignored;
		// either way the buffer is discarded and the next append starts a new one at row 0.
		if (0 < mLogLines.getRowCount()) {
			try {
				Request request = mClient.createRequest("JNICallback", "LogLines");
				request.addParameter(mLogLines);
				mClient.sendRequest(request);
			} catch (Throwable t) {
				mClient.close();
				mClient = null;
			} finally {
				mLogLine = 0;
				mLogLines = null;
			} // finally
		} // if
	} // writeLines

	JavaProxyAppender(JavaProxyClientCallbacks client) {
		mClient = client;
	} // JavaProxyAppender constructor
} // JavaProxyAppender
