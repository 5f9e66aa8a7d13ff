/*
 * Describes one table of a data schema by its name and type_name, with a list of column
 * descriptions. The setter keeps the caller's list reference, and the list stays null until it is
 * set.
 */
package com.pelbevia.dip.cascade.model;

import java.util.List;

/**
 * 表结构描述(DATA_SCHEMA中的Table)
 */
public class TableCol {

	private String name; // 表名
	private String type_name; // 类型名称
	private List<TableColDesc> fieldList; // 字段描述

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType_name() {
		return type_name;
	}

	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	public List<TableColDesc> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<TableColDesc> fieldList) {
		this.fieldList = fieldList;
	}
}
