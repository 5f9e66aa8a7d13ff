/*
 * Wraps a single TableCol reference behind a plain getter and setter.
 */
package com.pelbevia.dip.cascade.model;

public class MyTable {
	private TableCol Table;

	public TableCol getTable() {
		return Table;
	}

	public void setTable(TableCol table) {
		Table = table;
	}
}
