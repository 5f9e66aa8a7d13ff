package com.pelbevia.dip.schedule.source.message;

/**
 * One primary-key column of an extracted row: the source column name and its value.
 */
public class RowPk {

	private String name;
	private Object value;

	public RowPk(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

}
