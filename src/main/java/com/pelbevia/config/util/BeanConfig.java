/*
 * Mutable holder for a table name, an id column name, a select statement, a Class and a boolean
 * flag. Each field has one plain getter and setter. Unset fields keep Java's defaults, null and
 * false.
 */
package com.pelbevia.config.util;

public class BeanConfig {
	
	private String tableName;
	
	private String idName;
	
	private String selectSql;
	
	private Class  clazz;
	
	private boolean isParam;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSelectSql() {
		return selectSql;
	}

	public void setSelectSql(String selectSql) {
		this.selectSql = selectSql;
	}

	public Class getClazz() {
		return clazz;
	}

	public void setClazz(Class clazz) {
		this.clazz = clazz;
	}

	public boolean isParam() {
		return isParam;
	}

	public void setParam(boolean isParam) {
		this.isParam = isParam;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

}
