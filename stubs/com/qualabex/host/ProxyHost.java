/*
 * Plain stand-in for the native host application that starts and drives the JNI proxy; the host
 * itself is not part of this project. It listens on the loopback address, accepts the proxy's
 * logins, sends one request a line typed in the notation below, and prints each answer and each
 * request that the proxy sends back (which it answers with an empty response).
 *
 *   CLASS METHOD TYPE:VALUE ...
 *   types: String Long Integer Short Float Double Boolean, Code (a Short holding a character's
 *   code), Char (a Character), RowSet:[TYPE,TYPE;VALUE,VALUE;...]; TYPE:null is a typed null.
 */
package com.qualabex.host;

import com.qualabex.wlp.Client;
import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.CloseNotificationHandler;
import com.qualabex.wlp.LoginHandler;
import com.qualabex.wlp.Message;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.RequestHandler;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.Server;
import com.qualabex.wlp.WLPBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProxyHost implements LoginHandler, RequestHandler, CloseNotificationHandler {

	private static final String[] TYPE_NAMES = {
		"String", "Long", "Integer", "Short", "Float", "Double", "Boolean", "Code", "Char", "RowSet"
	};
	private static final Class<?>[] TYPES = {
		String.class, Long.class, Integer.class, Short.class, Float.class, Double.class,
		Boolean.class, Short.class, Character.class, RowSet.class
	};

	private final Server mServer;
	private final PrintStream mOut;
	/** the keys that a login may use: the host's own and those it sent in an Attach */
	private final Set<String> mKeys = ConcurrentHashMap.newKeySet();
	/** the latest connection that logged in under each user (class) name */
	private final Map<String, Client> mClients = new ConcurrentHashMap<String, Client>();
	private volatile Client mFirst = null;
	private final CountDownLatch mFirstLogin = new CountDownLatch(1);

	public ProxyHost(int port, String key, PrintStream out) throws IOException {
		mKeys.add(key);
		mOut = out;
		mServer = new Server(port, this, this, this);
	} // ProxyHost constructor

	public static void main(String[] args) throws IOException, InterruptedException {
		int port = -1;
		String key = null;
		for (int iArg = 0; iArg + 1 < args.length; iArg += 2) {
			if (args[iArg].equals("-p")) {
				port = Integer.parseInt(args[iArg + 1]);
			} else if (args[iArg].equals("-k")) {
				key = args[iArg + 1];
			} // if-elseif
		} // for
		if ((0 > port) || (null == key)) {
			System.err.println("Usage: java com.qualabex.host.ProxyHost -p <port> -k <key>");
			System.exit(1);
		} // if

		ProxyHost host = new ProxyHost(port, key, System.out);
		System.err.println("Listening on " + host.getPort() + "; waiting for the proxy to log in.");
		host.mFirstLogin.await();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (null != (line = input.readLine())) {
			line = line.trim();
			if ((0 != line.length()) && !line.startsWith("#")) {
				System.out.println(host.send(line));
			} // if
		} // while
		host.close();
	} // main

	public boolean awaitLogin(long millis) throws InterruptedException {
		return mFirstLogin.await(millis, TimeUnit.MILLISECONDS);
	} // awaitLogin

	public void close() {
		mServer.close();
		WLPBase.stop();
	} // close

	public int getPort() {
		return mServer.getPort();
	} // getPort

	public void handleClose(Client client) {
		mClients.values().remove(client);
	} // handleClose

	public boolean handleLogin(Client client, String user, String password) {
		if (!mKeys.contains(password)) {
			return false;
		} // if
		mClients.put(user, client);
		if (null == mFirst) {
			mFirst = client;
			mFirstLogin.countDown();
		} // if
		return true;
	} // handleLogin

	/** prints a request from the proxy and answers it with an empty response */
	public void handleRequest(Request request) {
		mOut.println(request.getClassName() + " " + request.getMethodName() + format(request));
		request.respond(request.createResponse());
	} // handleRequest

	/**
	 * Sends one line on the connection that logged in under its class name, or else on the first
	 * one, and returns the answer in the same notation, or "error CODE: MESSAGE".
	 */
	public String send(String line) {
		Parser parser = new Parser(line);
		String className = parser.word(" ");
		String methodName = parser.word(" ");
		Client client = mClients.getOrDefault(className, mFirst);
		Request request = client.createRequest(className, methodName);
		try {
			while (parser.more()) {
				Class<?> type = parser.type(":");
				parser.mPos++;
				request.addParameter(type, parser.value(type, " "));
			} // while
		} catch (RuntimeException ex) {
			return "bad request: " + ex.getMessage();
		} // try-catch
		if (className.equals("JNIInvoke") && methodName.equals("Attach")
			&& (2 < request.getParameterCount())) {
			mKeys.add(String.valueOf(request.getParameter(2)));
		} // if
		try {
			return format(client.call(request)).trim();
		} catch (ClientRequestException ex) {
			return "error " + ex.getCode() + ": " + ex.getMessage();
		} // try-catch
	} // send

	private static String format(Message message) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < message.getParameterCount(); i++) {
			Class<?> type = message.getParameterType(i);
			text.append(' ').append(typeName(type)).append(':')
				.append(formatValue(message.getParameter(i)));
		} // for
		return text.toString();
	} // format

	private static String formatValue(Object value) {
		if (value instanceof String) {
			return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		} else if (value instanceof RowSet) {
			RowSet rowSet = (RowSet) value;
			StringBuilder text = new StringBuilder("[");
			for (int iCol = 0; iCol < rowSet.getColumnCount(); iCol++) {
				text.append((0 == iCol) ? "" : ",").append(typeName(rowSet.getColumnType(iCol)));
			} // for
			for (int iRow = 0; iRow < rowSet.getRowCount(); iRow++) {
				for (int iCol = 0; iCol < rowSet.getColumnCount(); iCol++) {
					text.append((0 == iCol) ? ";" : ",").append(formatValue(rowSet.getObject(iRow, iCol)));
				} // for
			} // for
			return text.append(']').toString();
		} else if (value instanceof Character) {
			return formatValue(value.toString());
		} // if-elseif
		return String.valueOf(value);
	} // formatValue

	private static String typeName(Class<?> type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == type) {
				return TYPE_NAMES[i];
			} // if
		} // for
		return type.getSimpleName();
	} // typeName

	/** reads the line notation from left to right */
	private static class Parser {
		private final String mText;
		private int mPos = 0;

		Parser(String text) {
			mText = text.trim();
		} // Parser constructor

		boolean more() {
			while ((mPos < mText.length()) && Character.isWhitespace(mText.charAt(mPos))) {
				mPos++;
			} // while
			return mPos < mText.length();
		} // more

		/** the text up to one of the stop characters (whitespace when stops holds a space) */
		String word(String stops) {
			more();
			int start = mPos;
			while ((mPos < mText.length()) && (0 > stops.indexOf(mText.charAt(mPos)))
				&& !((0 <= stops.indexOf(' ')) && Character.isWhitespace(mText.charAt(mPos)))) {
				mPos++;
			} // while
			return mText.substring(start, mPos);
		} // word

		Class<?> type(String stops) {
			String name = word(stops);
			for (int i = 0; i < TYPE_NAMES.length; i++) {
				if (TYPE_NAMES[i].equals(name)) {
					return TYPES[i];
				} // if
			} // for
			throw new IllegalArgumentException("unknown type '" + name + "'");
		} // type

		/** a value of the type; a cell of a row set stops at , ; or ] */
		Object value(Class<?> type, String stops) {
			if ((mPos < mText.length()) && ('"' == mText.charAt(mPos))) {
				return convert(type, quoted(), true);
			} else if ((RowSet.class == type) && (mPos < mText.length()) && ('[' == mText.charAt(mPos))) {
				return rowSet();
			} // if-elseif
			return convert(type, word(stops), false);
		} // value

		private String quoted() {
			StringBuilder text = new StringBuilder();
			for (mPos++; '"' != mText.charAt(mPos); mPos++) {
				if ('\\' == mText.charAt(mPos)) {
					mPos++;
				} // if
				text.append(mText.charAt(mPos));
			} // for
			mPos++;
			return text.toString();
		} // quoted

		private RowSet rowSet() {
			mPos++;
			List<Class<?>> types = new ArrayList<Class<?>>();
			while ((';' != mText.charAt(mPos)) && (']' != mText.charAt(mPos))) {
				types.add(type(",;]"));
				if (',' == mText.charAt(mPos)) {
					mPos++;
				} // if
			} // while
			RowSet rowSet = WLPBase.newExpandingRowSet(types.toArray(new Class<?>[0]));
			for (int iRow = 0; ';' == mText.charAt(mPos); iRow++) {
				for (int iCol = 0; iCol < types.size(); iCol++) {
					mPos++;
					rowSet.setObject(iRow, iCol, value(types.get(iCol), ",;]"));
				} // for
			} // for
			if (']' != mText.charAt(mPos++)) {
				throw new IllegalArgumentException("a row set row has too many values");
			} // if
			return rowSet;
		} // rowSet

		private static Object convert(Class<?> type, String text, boolean quoted) {
			if (!quoted && text.equals("null")) {
				return null;
			} else if (String.class == type) {
				return text;
			} else if (Character.class == type) {
				return text.charAt(0);
			} else if (Boolean.class == type) {
				return Boolean.valueOf(text);
			} else if (Long.class == type) {
				return Long.valueOf(text);
			} else if (Integer.class == type) {
				return Integer.valueOf(text);
			} else if (Float.class == type) {
				return Float.valueOf(text);
			} else if (Double.class == type) {
				return Double.valueOf(text);
			} // if-elseif
			// Short, or Code: a single character stands for its code
			return ((1 == text.length()) && !Character.isDigit(text.charAt(0)))
				? Short.valueOf((short) text.charAt(0)) : Short.valueOf(text);
		} // convert
	} // Parser
} // ProxyHost
