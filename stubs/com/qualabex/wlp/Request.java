/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): a call of a class's
 * method on one connection; the receiver answers it with one of the respond methods.
 */
package com.qualabex.wlp;

public class Request extends Message {

	private static final long serialVersionUID = 1L;

	private final String mClassName;
	private final String mMethodName;
	/** the connection the request was made on or arrived over */
	transient Client mClient;

	Request(Client client, long id, String className, String methodName) {
		super(id);
		mClient = client;
		mClassName = className;
		mMethodName = methodName;
	} // Request constructor

	public Response createResponse() {
		return new Response(mId);
	} // createResponse

	/** a new request on the same connection */
	public Request createRequest(String className, String methodName) {
		return mClient.createRequest(className, methodName);
	} // createRequest

	public String getClassName() {
		return mClassName;
	} // getClassName

	public String getMethodName() {
		return mMethodName;
	} // getMethodName

	/** each parameter takes its type from its value */
	public void respond(Object[] values) {
		Response response = createResponse();
		for (Object value : values) {
			response.addParameter((null == value) ? Object.class : value.getClass(), value);
		} // for
		respond(response);
	} // respond

	public void respond(Response response) {
		mClient.send(response);
	} // respond

	public void respondWithError(int code, String message) {
		Response response = createResponse();
		response.mErrorCode = code;
		response.mErrorMessage = message;
		respond(response);
	} // respondWithError
} // Request
