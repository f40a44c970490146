/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): the typed parameters
 * that requests and responses carry. Each parameter keeps the type it was added with, also when
 * its value is null.
 */
package com.qualabex.wlp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	/** identifies a request on its connection; a response carries its request's */
	final long mId;
	private final List<Class<?>> mTypes = new ArrayList<Class<?>>();
	private final List<Object> mValues = new ArrayList<Object>();

	Message(long id) {
		mId = id;
	} // Message constructor

	public void addParameter(Class<?> type, Object value) {
		mTypes.add(type);
		mValues.add(value);
	} // addParameter

	public void addParameter(Boolean value) {
		addParameter(Boolean.class, value);
	} // addParameter

	public void addParameter(Short value) {
		addParameter(Short.class, value);
	} // addParameter

	public void addParameter(Integer value) {
		addParameter(Integer.class, value);
	} // addParameter

	public void addParameter(Long value) {
		addParameter(Long.class, value);
	} // addParameter

	public void addParameter(Float value) {
		addParameter(Float.class, value);
	} // addParameter

	public void addParameter(Double value) {
		addParameter(Double.class, value);
	} // addParameter

	public void addParameter(String value) {
		addParameter(String.class, value);
	} // addParameter

	public void addParameter(RowSet value) {
		addParameter(RowSet.class, value);
	} // addParameter

	public void addParameter(Octet value) {
		addParameter(Octet.class, value);
	} // addParameter

	public Object getParameter(int index) {
		return mValues.get(index);
	} // getParameter

	public int getParameterCount() {
		return mValues.size();
	} // getParameterCount

	public Class<?> getParameterType(int index) {
		return mTypes.get(index);
	} // getParameterType
} // Message
