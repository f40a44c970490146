/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp), server side: listens on
 * the loopback address and makes a Client of each connection that logs in.
 */
package com.qualabex.wlp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Server {

	private final ServerSocket mSocket;

	/** port 0 takes a free port */
	public Server(
		int port,
		LoginHandler loginHandler,
		RequestHandler requestHandler,
		CloseNotificationHandler closeHandler)
		throws IOException {
		mSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = mSocket.accept();
					new Client(socket, requestHandler, closeHandler, loginHandler);
				} // while
			} catch (IOException ex) {
				/* the server socket was closed */
			} // try-catch
		}, "WLP server " + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	} // Server constructor

	public void close() {
		try {
			mSocket.close();
		} catch (IOException ex) {
			/* IGNORE */
		} // try-catch
	} // close

	public int getPort() {
		return mSocket.getLocalPort();
	} // getPort
} // Server
