package com.qualabex.java.proxy;

import com.qualabex.wlp.Client;
import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.CloseNotificationHandler;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.RequestHandler;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.WLPBase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to the wire protocol server, logging in with the base class's name and the key. It
 * dispatches incoming requests to registered classes and sends outgoing ones.
 */
public class JavaProxyClient implements
	JavaProxyClientCallbacks,
	CloseNotificationHandler,
	RequestHandler {

	private final ClassLoader mLoader;

	private volatile boolean mClosed = false;
	private Client mClient = null;
	private String mHost = "localhost";
	private int mPort = -1;
	private JavaProxyMainCallbacks mCallbacks = null;
	private final Logger mLogger;
	private Throwable mThrowable = null;
	private final CountDownLatch mCloseLatch = new CountDownLatch(1);
	private Map<String, JavaProxyClass> mClasses = null;

	public JavaProxyClient(
		JavaProxyClass base,
		String host,
		int port,
		String authKey,
		ClassLoader loader,
		JavaProxyMainCallbacks callbacks)
		throws ClientRequestException {
		mCallbacks = callbacks;
		mLoader = loader;
		mHost = host;
		mPort = port;
		if (null != base.getName()) {
			mLogger = LoggerFactory.getLogger("DF." + base.getName() + ".JavaProxyClient");
		} else {
			mLogger = LoggerFactory.getLogger("DF.JavaProxyClient");
		} // if-else
		mClasses = new HashMap<String, JavaProxyClass>();
		insertClass(base.getName(), base);
		Map<String, Object> opts = new HashMap<String, Object>();
		// This object receives both close notifications and incoming requests from the connection.
		opts.put("wlpCloseHandler", this);
		opts.put("wlpHost", host);
		opts.put("wlpPort", port);
		opts.put("wlpRequestHandler", this);
		opts.put("wlpUser", base.getName());
		opts.put("wlpPass", authKey);
		mClient = WLPBase.newClient(opts);
	} // JavaProxyClient constructor

	/** wait for mCloseLatch until count is 0 */
	public void awaitClose() {
		// Interrupts are swallowed, so this returns only after handleClose has counted the latch
		// down.
		while (0 < mCloseLatch.getCount()) {
			try {
				mCloseLatch.await();
			} catch (InterruptedException iex) {
				/* IGNORE */
			} // try-catch
		} // while
	} // awaitClose

	/** wait for mCloseLatch at most the given number of millis */
	public boolean awaitClose(long millis) {
		try {
			// Returns false on timeout or interrupt.
			return mCloseLatch.await(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException iex) {
			/* IGNORE */
			return false;
		} // try-catch
	} // awaitClose

	/** closes a client */
	public void close() {
		if (mClosed) {
			return;
		} // if

		// The flag is set before anything else, so repeated calls return at once and sendRequest
		// refuses new requests.
		mClosed = true;
		mClient.close();
		mCallbacks.flushLines();
	} // close

	/** request creator */
	public Request createRequest(String className, String methodName) {
		return mClient.createRequest(className, methodName);
	} // createRequest

	/** class getter */
	public JavaProxyClass getClass(String name) {
		return mClasses.get(name);
	} // getClass

	/** host getter */
	public String getHost() {
		return mHost;
	} // getHost

	/** callback getter */
	public JavaProxyMainCallbacks getMainCallbacks() {
		return mCallbacks;
	} // getMainCallbacks

	/** port number getter */
	public int getPort() {
		return mPort;
	} // getPort

	/**
	 * count down on mCloseLatch so that awaitClose() calls return;
	 * close() itself does not count down mCloseLatch
	 */
	public void handleClose(Client client) {
		mCloseLatch.countDown();
	} // handleClose

	/** match the request to a class and method, check its parameters and execute it; problems are sent back as errors */
	public void handleRequest(Request request) {

		ClassLoader classLoader = null;
		Thread currentThread = Thread.currentThread();
		try {
			mLogger.debug(
				"ENTER: handleRequest({}, {}) on thread {}.",
				request.getClassName(), request.getMethodName(), currentThread.getName());

			// mLoader is the context loader for the duration of the call. The previous loader is
			// put back in finally.
			if (null != mLoader) {
				classLoader = currentThread.getContextClassLoader();
				currentThread.setContextClassLoader(mLoader);
			} // if
			JavaProxyClass jpClass = getClass(request.getClassName());
			// Error codes: 3 is an unknown class, 4 an unknown method, 5 a parameter count or type
			// mismatch. sendException uses DFJNI_EC_EXCEPTION_RAISED.
			if (null == jpClass) {
				request.respondWithError(
					3,
					"Class '" + request.getClassName() + "' is unknown.");
				return;
			} // if

			JavaProxyMethod method = jpClass.getMethod(request.getMethodName());
			if (null == method) {
				request.respondWithError(
					4,
					"Method '" + request.getMethodName() + "' is unknown.");
				return;
			} // if

			// A null signature means the method takes no parameters.
			if (null != method.getSignature()) {
				if (method.getSignatureLength() != request.getParameterCount()) {
					request.respondWithError(
					5,
						"Method '" + request.getMethodName()
						+ "' expected " + method.getSignatureLength()
						+ " parameters, but received " + request.getParameterCount());
					return;
				} // if
			} else if (0 != request.getParameterCount()) {
				request.respondWithError(
					5,
					"Method '" + request.getMethodName()
					+ "' expected no parameters, but received " + request.getParameterCount());
				return;
			} // if-else

			Class<?>[] sig = method.getSignature();
			if (null != sig) {
				for (int iParam = 0; iParam < sig.length; iParam++) {
					// Types must match exactly. A subclass or a wider numeric type is rejected.
					if (sig[iParam] != request.getParameterType(iParam)) {
						request.respondWithError(
							5,
							"Method '"
							+ request.getMethodName()
							+ "' expected parameter "
							+ iParam
							+ " to be a " + sig[iParam].getSimpleName()
							+ " but received a "
							+ request.getParameterType(iParam).getSimpleName());
						return;
					} // if
				} // for
			} // if

			// Exceptions from the method are reported to the caller through sendException.
			method.execute(jpClass, request, this);
		} catch (Exception ex) {
			sendException(request, mLogger, "Failed to execute method.", ex);
		} finally {
			if (null != classLoader) {
				currentThread.setContextClassLoader(classLoader);
			} // if
			mLogger.debug(
				"RETURN: handleRequest({}, {}) on thread {}.",
				request.getClassName(), request.getMethodName(), currentThread.getName());
			classLoader = null;
		} // try-catch
	} // handleRequest

	/** class inserter */
	public void insertClass(String name, JavaProxyClass javaProxyClass) {
		// Registering the same name twice throws, leaving the first registration in place.
		if (mClasses.containsKey(name)) {
			throw new IllegalArgumentException(
				"JavaProxyClass '" + javaProxyClass.getName() + "' is a duplicate.");
		} // if
		mClasses.put(name, javaProxyClass);
	} // insertClass

	/** exception sender ...log it too */
	public void sendException(Request request, Logger logger, String msg, Throwable t) {
		String delim = System.getProperty("line.separator");
		try {
			if (null != t) {
				// Only one level of cause is unwrapped, so a wrapper's direct cause is what gets
				// reported.
				Throwable cause = t.getCause();
				if (null != cause) {
					t = cause;
				} // if
			} // if

			setThrowable(t);
			StringBuilder exMsg = new StringBuilder();
			if (null != msg) {
				exMsg.append(msg).append(delim);
			} // if
			if (null != t) {
				exMsg.append("Exception: ").append(t.getClass().getName());
				if (null != t.getMessage()) {
					exMsg.append(delim).append(t.getMessage());
				} // if
				// The stack trace goes into the error text only when the logger has debug enabled.
				if (logger.isDebugEnabled()) {
					exMsg.append(delim).append("StackTrace: ");
					for (StackTraceElement stackLine : t.getStackTrace()) {
						exMsg.append(delim).append(stackLine.toString());
					} // for
				} // if
			} // if
			logger.debug("{}", exMsg);

			// No error response is sent after close or when there is no request.
			if ((!mClosed) && (null != request)) {
				request.respondWithError(
					Constants.DFJNI_EC_EXCEPTION_RAISED,
					exMsg.toString());
			} // if
		} finally {
			t = null;
		} // try-finally
	} // sendException

	/** sends a request; throws once this client has been closed */
	public Response sendRequest(Request request)
	throws ClientRequestException {
		if (mClosed) {
			throw new ClientRequestException(
				9,
				"Client connection is closed.",
				null);
		} // if

		return mClient.call(request);
	} // sendRequest

	/** records the last throwable */
	public void setThrowable(Throwable t) {
		mThrowable = t;
	} // setThrowable
} // JavaProxyClient
