/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): makes clients and row
 * sets, runs the request handlers, and stops the library's threads.
 */
package com.qualabex.wlp;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WLPBase {

	private static final Set<Client> sClients = ConcurrentHashMap.newKeySet();
	private static final ExecutorService sHandlers = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "WLP handler");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Connects to wlpHost:wlpPort and logs in with wlpUser and wlpPass; returns once the login is
	 * accepted. wlpRequestHandler receives the peer's requests, wlpCloseHandler the end of the
	 * connection.
	 */
	public static Client newClient(Map<String, Object> opts) throws ClientRequestException {
		String host = (String) opts.get("wlpHost");
		int port = (Integer) opts.get("wlpPort");
		Client client;
		try {
			client = new Client(
				new Socket(host, port),
				(RequestHandler) opts.get("wlpRequestHandler"),
				(CloseNotificationHandler) opts.get("wlpCloseHandler"),
				null);
		} catch (IOException | IllegalArgumentException ex) {
			throw new ClientRequestException(
				Client.CLOSED, "Cannot connect to " + host + ":" + port + " (" + ex + ").", ex);
		} // try-catch
		client.login((String) opts.get("wlpUser"), (String) opts.get("wlpPass"));
		return client;
	} // newClient

	public static RowSet newExpandingRowSet(Class<?>[] columnTypes) {
		return new RowSet(columnTypes, 0, true);
	} // newExpandingRowSet

	public static RowSet newFixedRowSet(int rows, Class<?>[] columnTypes) {
		return new RowSet(columnTypes, rows, false);
	} // newFixedRowSet

	/** closes every open connection and ends the handler threads */
	public static void stop() {
		for (Client client : sClients) {
			client.close();
		} // for
		sHandlers.shutdownNow();
	} // stop

	static void handle(Runnable handler) {
		sHandlers.execute(handler);
	} // handle

	static void register(Client client) {
		sClients.add(client);
	} // register

	static void unregister(Client client) {
		sClients.remove(client);
	} // unregister
} // WLPBase
