/*
 * Stand-in for the maker's wire-level protocol library (com.qualabex.wlp): a table of typed columns.
 * A fixed row set has its rows from the start; an expanding one grows as setObject reaches a new
 * row. A cell may hold another row set.
 */
package com.qualabex.wlp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RowSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Class<?>[] mColumnTypes;
	private final List<Object[]> mRows = new ArrayList<Object[]>();
	private final boolean mExpanding;

	RowSet(Class<?>[] columnTypes, int rows, boolean expanding) {
		mColumnTypes = columnTypes.clone();
		mExpanding = expanding;
		for (int iRow = 0; iRow < rows; iRow++) {
			mRows.add(new Object[columnTypes.length]);
		} // for
	} // RowSet constructor

	public int getColumnCount() {
		return mColumnTypes.length;
	} // getColumnCount

	public Class<?> getColumnType(int column) {
		return mColumnTypes[column];
	} // getColumnType

	public Object getObject(int row, int column) {
		return mRows.get(row)[column];
	} // getObject

	public int getRowCount() {
		return mRows.size();
	} // getRowCount

	public void setObject(int row, int column, Object value) {
		while (mExpanding && (row >= mRows.size())) {
			mRows.add(new Object[mColumnTypes.length]);
		} // while
		mRows.get(row)[column] = value;
	} // setObject
} // RowSet
