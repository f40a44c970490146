/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): the protocol's byte
 * parameter type, which JNIEnvJPC names in its casts.
 */
package com.qualabex.wlp;

import java.io.Serializable;

public class Octet implements Serializable {
	private static final long serialVersionUID = 1L;
} // Octet
