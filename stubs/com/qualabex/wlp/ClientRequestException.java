/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp), which no registry serves:
 * a failed call, login or connection, with the peer's error code.
 */
package com.qualabex.wlp;

public class ClientRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mCode;

	public ClientRequestException(int code, String message, Throwable cause) {
		super(message, cause);
		mCode = code;
	} // ClientRequestException constructor

	public int getCode() {
		return mCode;
	} // getCode
} // ClientRequestException
