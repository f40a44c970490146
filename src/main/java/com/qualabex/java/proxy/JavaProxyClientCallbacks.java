package com.qualabex.java.proxy;

import com.qualabex.wlp.ClientRequestException;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;

import org.slf4j.Logger;

/**
 * Client operations used by JavaProxyAppender and by JavaProxyMethod.execute. JavaProxyClient
 * implements them.
 */
public interface JavaProxyClientCallbacks {
	/** client closure */
	public void close();

	/** request creator */
	public Request createRequest(String className, String methodName);

	/** class getter */
	public JavaProxyClass getClass(String name);

	/** host setting getter */
	public String getHost();
	/** callback getter */
	public JavaProxyMainCallbacks getMainCallbacks();

	/** port number getter */
	public int getPort();

	/** class inserter */
	public void insertClass(String name, JavaProxyClass javaProxyClass);

	/** exception sender */
	public void sendException(Request request, Logger logger, String msg, Throwable t);

	/** sends a request; throws once the client has been closed */
	public Response sendRequest(Request request) throws ClientRequestException;

	/** records the last throwable */
	public void setThrowable(Throwable t);
} // JavaProxyClientCallbacks
