/*
 * Plain data holder with no logic. Every field starts null and each setter stores what it is given
 * without any check, so an absent column or XML element simply leaves its field null.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table pub_sub_table_mapp for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpPubSubTableMapp")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpPubSubTableMapp implements Serializable {

	/**
	 * Java serialization compares this value when reading a stream; if it differs from the value
	 * the stream was written with, reading fails with InvalidClassException.
	 */
	private static final long serialVersionUID = -1093730811027819768L;

	private String id;
	private String pub_db_res_table_id;
	private String sub_db_res_table_id;
	private String update_user;
	/**
	 * JAXB writes java.util.Date fields as xsd:dateTime text.
	 */
	private Date update_time;
	/**
	 * Boxed so that a missing value stays null instead of reading as 0.
	 */
	private Integer record_state;
	private String remark;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPub_db_res_table_id() {
		return pub_db_res_table_id;
	}

	public void setPub_db_res_table_id(String pub_db_res_table_id) {
		this.pub_db_res_table_id = pub_db_res_table_id;
	}

	public String getSub_db_res_table_id() {
		return sub_db_res_table_id;
	}

	public void setSub_db_res_table_id(String sub_db_res_table_id) {
		this.sub_db_res_table_id = sub_db_res_table_id;
	}

	public String getUpdate_user() {
		return update_user;
	}

	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}

	/**
	 * Returns the stored Date itself, not a copy, so changing it changes this row.
	 */
	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
