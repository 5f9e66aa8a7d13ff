package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_table_column for config export and import. Bound by field, so each field
 * name is both the column name and the XML element name. The cascade DAO inserts this table
 * by position, in the order of these fields.
 */
@XmlRootElement(name = "ExpRdsTableColumn")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsTableColumn implements Serializable {

	private static final long serialVersionUID = -1577367855596163502L;

	private String id;
	private String name;
	private String col_name;
	private Integer col_type;
	private Integer col_length;
	private Integer col_is_priKey;
	private Integer col_is_null;
	private String table_res_id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCol_name() {
		return col_name;
	}

	public void setCol_name(String col_name) {
		this.col_name = col_name;
	}

	public Integer getCol_type() {
		return col_type;
	}

	public void setCol_type(Integer col_type) {
		this.col_type = col_type;
	}

	public Integer getCol_length() {
		return col_length;
	}

	public void setCol_length(Integer col_length) {
		this.col_length = col_length;
	}

	public Integer getCol_is_priKey() {
		return col_is_priKey;
	}

	public void setCol_is_priKey(Integer col_is_priKey) {
		this.col_is_priKey = col_is_priKey;
	}

	public Integer getCol_is_null() {
		return col_is_null;
	}

	public void setCol_is_null(Integer col_is_null) {
		this.col_is_null = col_is_null;
	}

	public String getTable_res_id() {
		return table_res_id;
	}

	public void setTable_res_id(String table_res_id) {
		this.table_res_id = table_res_id;
	}
}
