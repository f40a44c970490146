/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): receives each request
 * that the peer sends, on a thread other than the one reading the connection.
 */
package com.qualabex.wlp;

public interface RequestHandler {
	public void handleRequest(Request request);
} // RequestHandler
