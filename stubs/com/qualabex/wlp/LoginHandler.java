/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp), server side: decides
 * whether a connection may log in with the given user and password.
 */
package com.qualabex.wlp;

public interface LoginHandler {
	public boolean handleLogin(Client client, String user, String password);
} // LoginHandler
