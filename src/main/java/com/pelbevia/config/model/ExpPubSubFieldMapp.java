/*
 * Maps one field of a published table to one field of a subscribing table under a table-mapping
 * id. It carries flags for audit and file-path fields, a subscriber field type, optional
 * conversion SQL text and a dict value. JAXB binds its fields to XML elements of the same names,
 * and Java serialization can store it. It is a passive holder: setters store exactly what they
 * receive, and getters hand it back.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExpPubSubFieldMapp")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpPubSubFieldMapp implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 7310737128470727828L;

	// 发布表字段
	private String pub_field;
	// 主键
	private String id;
	// 用户名称
	private String update_user;
	// 更新时间
	private Date update_time;
	// 备注
	private String remark;
	// 订阅表字段
	private String sub_field;
	// 发布订阅表映射表主键ID
	private String pub_sub_table_mapp_id;
	// 是否审计字段 0-否 1-是
	private Integer is_audit_field;
	// 记录状态 0-运行 1-停止
	private Integer record_state;
	//自定义数据转换
	private String data_transfer_sql;
	// 是否为文件路径字段 0-否 1-是
	private Integer is_file_path_field;
	// 订阅字段属性 0--文件路径  1-转换字段
	private String sub_field_type;
	/**
	 * Stored and returned unchanged; no comment fixes its format, and JAXB binds it as an element
	 * named dict.
	 */
	private String dict;
	
	public String getDict() {
		return dict;
	}

	public void setDict(String dict) {
		this.dict = dict;
	}

	public String getPub_field() {
		return pub_field;
	}

	public void setPub_field(String pub_field) {
		this.pub_field = pub_field;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUpdate_user() {
		return update_user;
	}

	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getSub_field() {
		return sub_field;
	}

	public void setSub_field(String sub_field) {
		this.sub_field = sub_field;
	}

	public String getPub_sub_table_mapp_id() {
		return pub_sub_table_mapp_id;
	}

	public void setPub_sub_table_mapp_id(String pub_sub_table_mapp_id) {
		this.pub_sub_table_mapp_id = pub_sub_table_mapp_id;
	}

	public Integer getIs_audit_field() {
		return is_audit_field;
	}

	public void setIs_audit_field(Integer is_audit_field) {
		this.is_audit_field = is_audit_field;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	/**
	 * The conversion SQL is only held as text; nothing in this class parses or runs it.
	 */
	public String getData_transfer_sql() {
		return data_transfer_sql;
	}

	public void setData_transfer_sql(String data_transfer_sql) {
		this.data_transfer_sql = data_transfer_sql;
	}

	public Integer getIs_file_path_field() {
		return is_file_path_field;
	}

	public void setIs_file_path_field(Integer is_file_path_field) {
		this.is_file_path_field = is_file_path_field;
	}

	/**
	 * The subscriber field type is a String while the related flags are Integers, so "0" here and
	 * 0 in those fields are different kinds of value.
	 */
	public String getSub_field_type() {
		return sub_field_type;
	}

	public void setSub_field_type(String sub_field_type) {
		this.sub_field_type = sub_field_type;
	}
}
