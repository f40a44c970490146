/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): told once when a
 * connection ends, from either side.
 */
package com.qualabex.wlp;

public interface CloseNotificationHandler {
	public void handleClose(Client client);
} // CloseNotificationHandler
