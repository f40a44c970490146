/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): one end of a connection,
 * on the side that logged in (WLPBase.newClient) or on the side that accepted the login (Server).
 * Requests and responses cross the socket by Java serialization. A thread reads the connection and
 * hands each incoming request to the request handler on another thread, so that a handler may
 * itself call() over the same connection.
 */
package com.qualabex.wlp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Client {

	/** the error code of a call that the end of its connection cut short */
	public static final int CLOSED = 9;

	private final Socket mSocket;
	private final ObjectOutputStream mOutput;
	private final RequestHandler mRequestHandler;
	private final CloseNotificationHandler mCloseHandler;
	/** decides the first request, the login, on the accepting side; null on the side that logs in */
	private final LoginHandler mLoginHandler;
	private volatile boolean mLoggedIn;
	private final AtomicBoolean mClosed = new AtomicBoolean(false);
	private final AtomicLong mNextId = new AtomicLong(0);
	private final Map<Long, CompletableFuture<Response>> mPending =
		new ConcurrentHashMap<Long, CompletableFuture<Response>>();

	Client(
		Socket socket,
		RequestHandler requestHandler,
		CloseNotificationHandler closeHandler,
		LoginHandler loginHandler)
		throws IOException {
		mSocket = socket;
		mRequestHandler = requestHandler;
		mCloseHandler = closeHandler;
		mLoginHandler = loginHandler;
		mLoggedIn = (null == loginHandler);
		// Buffered, so that each message leaves in one write.
		mOutput = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		mOutput.flush();
		WLPBase.register(this);
		Thread reader = new Thread(this::read, "WLP reader " + socket.getLocalPort());
		reader.setDaemon(true);
		reader.start();
	} // Client constructor

	/** sends the request and blocks until its response; an error response throws */
	public Response call(Request request) throws ClientRequestException {
		CompletableFuture<Response> pending = new CompletableFuture<Response>();
		mPending.put(request.mId, pending);
		if (mClosed.get()) {
			mPending.remove(request.mId);
			throw new ClientRequestException(CLOSED, "The connection is closed.", null);
		} // if
		send(request);
		Response response;
		try {
			response = pending.get();
		} catch (InterruptedException | ExecutionException ex) {
			throw new ClientRequestException(CLOSED, "The call was interrupted.", ex);
		} finally {
			mPending.remove(request.mId);
		} // try-catch-finally
		if (0 != response.mErrorCode) {
			throw new ClientRequestException(response.mErrorCode, response.mErrorMessage, null);
		} // if
		return response;
	} // call

	/** ends the connection; pending calls fail and the close handler is told once */
	public void close() {
		if (!mClosed.compareAndSet(false, true)) {
			return;
		} // if
		try {
			mSocket.close();
		} catch (IOException ex) {
			/* IGNORE */
		} // try-catch
		WLPBase.unregister(this);
		if (null != mCloseHandler) {
			mCloseHandler.handleClose(this);
		} // if
		for (CompletableFuture<Response> pending : mPending.values()) {
			Response closed = new Response(0);
			closed.mErrorCode = CLOSED;
			closed.mErrorMessage = "The connection closed before the response arrived.";
			pending.complete(closed);
		} // for
	} // close

	public Request createRequest(String className, String methodName) {
		return new Request(this, mNextId.incrementAndGet(), className, methodName);
	} // createRequest

	/** the side that logs in: sends the login and waits for it to be accepted */
	void login(String user, String password) throws ClientRequestException {
		Request login = createRequest("WLP", "Login");
		login.addParameter(user);
		login.addParameter(password);
		try {
			call(login);
		} catch (ClientRequestException ex) {
			close();
			throw ex;
		} // try-catch
	} // login

	private void read() {
		try {
			ObjectInputStream input = new ObjectInputStream(mSocket.getInputStream());
			while (true) {
				Object message = input.readObject();
				if (message instanceof Response) {
					CompletableFuture<Response> pending = mPending.get(((Response) message).mId);
					if (null != pending) {
						pending.complete((Response) message);
					} // if
				} else if (mLoggedIn) {
					Request request = (Request) message;
					request.mClient = this;
					WLPBase.handle(() -> mRequestHandler.handleRequest(request));
				} else {
					accept((Request) message);
				} // if-elseif-else
			} // while
		} catch (IOException | ClassNotFoundException | RuntimeException ex) {
			close();
		} // try-catch
	} // read

	/** the accepting side: the first request must be a login that the login handler accepts */
	private void accept(Request login) {
		login.mClient = this;
		if ("Login".equals(login.getMethodName())
			&& (2 == login.getParameterCount())
			&& mLoginHandler.handleLogin(
				this, (String) login.getParameter(0), (String) login.getParameter(1))) {
			mLoggedIn = true;
			login.respond(new Object[] {});
		} else {
			login.respondWithError(1, "Login refused.");
			close();
		} // if-else
	} // accept

	void send(Message message) {
		try {
			synchronized (mOutput) {
				mOutput.writeObject(message);
				mOutput.reset();
				mOutput.flush();
			} // synchronized
		} catch (IOException ex) {
			close();
		} // try-catch
	} // send
} // Client
