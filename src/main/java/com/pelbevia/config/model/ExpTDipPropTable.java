/*
 * Keeps per-table progress for an incremental pull: the table and its primary-key columns, the
 * timestamp and sign columns, and the last and next position values. next_time is a Date, while
 * last_time, sign_value and sign_next_value are strings, so callers convert between these forms
 * themselves. JAXB maps every instance field to a child of the ExpTDipPropTable element.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 功能：任务执行的表级别的实体信息
 **/
@XmlRootElement(name = "ExpTDipPropTable")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpTDipPropTable implements Serializable {
	/**
	 * Explicit so that serialized table state stays loadable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -1319796810267187272L;
	// id
	private String file_sign;
	// 时间戳第一列名
	private String timestamp_col_name;
	// 时间戳
	private String sign_col_name;

	// 下次拉取的开始时期
	private Date next_time;
	// 目标表名
	private String table_name;
	// 任务ID
	private String prop_id;
	// 主键列类型
	private String pk_col_types;
	// 主键列名
	private String pk_col_names;
	// 下次拉取 序号
	private String sign_next_value;
	// 上次拉取 序号值
	private String sign_value;
	// 上次拉取的时间
	private String last_time;
	// 数据库表id
	private String dbid;
	// 校验位的md5码值
	private String md5MaxTime;
	// 记录状态
	private int record_state;
	

	public String getFile_sign() {
		return file_sign;
	}

	public void setFile_sign(String file_sign) {
		this.file_sign = file_sign;
	}

	public String getTimestamp_col_name() {
		return timestamp_col_name;
	}

	public void setTimestamp_col_name(String timestamp_col_name) {
		this.timestamp_col_name = timestamp_col_name;
	}

	public String getSign_col_name() {
		return sign_col_name;
	}

	public void setSign_col_name(String sign_col_name) {
		this.sign_col_name = sign_col_name;
	}

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public String getProp_id() {
		return prop_id;
	}

	public void setProp_id(String prop_id) {
		this.prop_id = prop_id;
	}

	public String getPk_col_types() {
		return pk_col_types;
	}

	/**
	 * Column types and column names are separate strings; nothing here checks that they list the
	 * same number of columns or match in order.
	 */
	public void setPk_col_types(String pk_col_types) {
		this.pk_col_types = pk_col_types;
	}

	public String getPk_col_names() {
		return pk_col_names;
	}

	public void setPk_col_names(String pk_col_names) {
		this.pk_col_names = pk_col_names;
	}

	public String getSign_next_value() {
		return sign_next_value;
	}

	public void setSign_next_value(String sign_next_value) {
		this.sign_next_value = sign_next_value;
	}

	public String getSign_value() {
		return sign_value;
	}

	public void setSign_value(String sign_value) {
		this.sign_value = sign_value;
	}

	public Date getNext_time() {
		return next_time;
	}

	/**
	 * Stores the caller's Date object itself, so mutating that object later also moves this row's
	 * next start time.
	 */
	public void setNext_time(Date next_time) {
		this.next_time = next_time;
	}

	public String getLast_time() {
		return last_time;
	}

	public void setLast_time(String last_time) {
		this.last_time = last_time;
	}

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	/**
	 * Returns the stored digest text as it was set; this class neither computes nor verifies it.
	 */
	public String getMd5MaxTime() {
		return md5MaxTime;
	}

	public void setMd5MaxTime(String md5MaxTime) {
		this.md5MaxTime = md5MaxTime;
	}

	/**
	 * A primitive int, so a fresh object reports 0 and the element is always written to the XML.
	 */
	public int getRecord_state() {
		return record_state;
	}

	public void setRecord_state(int record_state) {
		this.record_state = record_state;
	}


}
