/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): the protocol's byte
 * parameter type, which JNIEnvJPC sends for a byte result.
 */
package com.qualabex.wlp;

import java.io.Serializable;

public class Octet implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte mValue;

	public Octet(byte value) {
		mValue = value;
	} // Octet constructor

	public String toString() {
		return String.valueOf(mValue);
	} // toString
} // Octet
