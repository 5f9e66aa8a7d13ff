/*
 * Extends ColumnData with four extra column details: a type name, a new-field flag, a function
 * flag and a dict string. It can be built from an existing ColumnData or copied with copySelf.
 */
package com.pelbevia.dip.schedule.source.message;

import com.pelbevia.dip.cascade.datafile.bean.ColumnData;

import java.io.Serializable;

public class ColumnMetaData extends ColumnData implements Serializable, Cloneable{

	private static final long serialVersionUID = 1L;
	
	//type name
	private String columnTypName;
	private boolean newField;
	private boolean isFun;
	private String dict;

	public ColumnMetaData() {
	}
	
	/**
	 * Copies only the db type, name, value and primary-key flag from column. The four fields
	 * declared here keep their defaults of null and false. A null column throws
	 * NullPointerException.
	 */
	public ColumnMetaData(ColumnData column) {
		setDbType(column.getDbType());
		setName(column.getName());
		setValue(column.getValue());
		setPkcolumn(column.isPkcolumn());
	}

	public String getColumnTypName() {
		return columnTypName;
	}

	public void setColumnTypName(String columnTypName) {
		this.columnTypName = columnTypName;
	}

	public boolean isNewField() {
		return newField;
	}

	public void setNewField(boolean newField) {
		this.newField = newField;
	}

	public boolean isFun() {
		return isFun;
	}

	public void setIsFun(boolean isFun) {
		this.isFun = isFun;
	}

	public String getDict() {
		return dict;
	}

	public void setDict(String dict) {
		this.dict = dict;
	}

	/**
	 * Casts the result of clone(). Implementing Cloneable is what lets Object's clone succeed, and
	 * that clone copies field references rather than the objects they point to.
	 */
	public ColumnMetaData copySelf() throws CloneNotSupportedException {
		return (ColumnMetaData) clone();
	}
	
}
