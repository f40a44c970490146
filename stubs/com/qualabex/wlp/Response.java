/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): the answer to one
 * request, either parameters or an error code and message.
 */
package com.qualabex.wlp;

public class Response extends Message {

	private static final long serialVersionUID = 1L;

	int mErrorCode = 0;
	String mErrorMessage = null;

	Response(long id) {
		super(id);
	} // Response constructor
} // Response
