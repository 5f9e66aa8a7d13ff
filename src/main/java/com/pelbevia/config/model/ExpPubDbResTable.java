/*
 * Holds one table entry of a published data resource as a mutable bean that JAXB can turn into and
 * out of XML and that Java serialization can write as bytes. Its fields carry the owning resource
 * id, the table name and structure, a save order, the path type and master flags, a trigger mode,
 * audit users and times, and a record state. The class has no logic of its own. Callers fill it
 * through the setters and read it through the getters, with no required call order and no checks
 * on any value.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With field access, JAXB reads and writes the private fields directly, and the XML element names
 * are the field names, such as update_user. Renaming a field therefore changes the XML shape,
 * while the getters and setters take no part in binding.
 */
@XmlRootElement(name = "ExpPubDbResTable")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpPubDbResTable implements Serializable {

	/**
	 * Changing this number makes byte streams written under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 2155457817322159464L;

	// 用户名称
	private String update_user;
	// 备注
	private String remark;
	// 数据服务主键ID
	private String pub_resource_id;
	// 保存序号
	private Integer save_sequence;
	// 主键ID
	private String id;
	// 文件路径类型0-字段 1-动态
	private Integer file_path_type;
	// 更新时间
	private Date update_time;
	// 触发方式 1:定时触发；2: 手工触发
	private String triggerMode;
	// 是否为动态路径主表 0-否 1-是
	private Integer is_master;
	// 表名
	private String table_name;
	// 创建时间
	private Date create_time;
	// 资源数据表结构
	private String pub_struct;
	// 记录状态 0--已删除 1--已启用 2--未启用
	private Integer record_state;
	// 用户名称
	private String create_user;
	// 相对根路径类型 为0绝对路径，为1相对路径
	private String relative_root_path;
	// 用户自定义参数
	private String cdcServerParams;

	public String getUpdate_user() {
		return update_user;
	}

	public void setUpdate_user(String update_user) {
		this.update_user = update_user;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPub_resource_id() {
		return pub_resource_id;
	}

	public void setPub_resource_id(String pub_resource_id) {
		this.pub_resource_id = pub_resource_id;
	}

	public Integer getSave_sequence() {
		return save_sequence;
	}

	public void setSave_sequence(Integer save_sequence) {
		this.save_sequence = save_sequence;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getFile_path_type() {
		return file_path_type;
	}

	/**
	 * Stores the path type exactly as given; nothing here limits it to 0 or 1, and null means it
	 * was never set.
	 */
	public void setFile_path_type(Integer file_path_type) {
		this.file_path_type = file_path_type;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}

	public String getTriggerMode() {
		return triggerMode;
	}

	/**
	 * The trigger mode is a String rather than a number, so a value such as "1" is held and
	 * compared as text, not as the integer 1.
	 */
	public void setTriggerMode(String triggerMode) {
		this.triggerMode = triggerMode;
	}

	public Integer getIs_master() {
		return is_master;
	}

	public void setIs_master(Integer is_master) {
		this.is_master = is_master;
	}

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public Date getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}

	public String getPub_struct() {
		return pub_struct;
	}

	public void setPub_struct(String pub_struct) {
		this.pub_struct = pub_struct;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	public String getCreate_user() {
		return create_user;
	}

	public void setCreate_user(String create_user) {
		this.create_user = create_user;
	}

	public String getRelative_root_path() {
		return relative_root_path;
	}

	public void setRelative_root_path(String relative_root_path) {
		this.relative_root_path = relative_root_path;
	}

	public String getCdcServerParams() {
		return cdcServerParams;
	}

	public void setCdcServerParams(String cdcServerParams) {
		this.cdcServerParams = cdcServerParams;
	}
}
