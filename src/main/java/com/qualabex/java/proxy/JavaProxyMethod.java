/*
 * Base for one callable operation: mSig holds the expected parameter types, or null for none, and
 * execute runs the already checked request.
 */
package com.qualabex.java.proxy;

import com.qualabex.wlp.Request;

public abstract class JavaProxyMethod {

	protected Class<?>[] mSig = null;

	public int getSignatureLength() {
		return mSig.length;
	} // getSignatureLength

	public Class<?>[] getSignature() {
		return mSig;
	} // getSignature

	public abstract void execute(JavaProxyClass clazz, Request request, JavaProxyClientCallbacks client);
} // JavaProxyMethod
