/*
 * Describes a file handled through an RDS node. It holds the file's identity, original name, path
 * and folder, its sync topic and status, and its target areas by id and by name. It also records
 * the secrecy level, the creating user, creation and update times and a failure reason. JAXB binds
 * it to XML by field, and Java serialization can store it. It is plain state behind getters and
 * setters, with no behaviour.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * No constructor is declared, so the implicit no-argument constructor remains available for JAXB
 * to create instances.
 */
@XmlRootElement(name = "ExpRdsFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsFile implements Serializable {

	private static final long serialVersionUID = 107654346075252852L;

	// 文件唯一标识
	private String pub_id;
	// 文件创建时间
	private Date cre_time;
	// 文件同步主题
	private String theme_id;
	// 云平台所属地区，支持多选
	private String area_ids;
	// 文件备注
	private String remark;
	// 文件所属RDS节点ID
	private String logic_node_id;
	// 文件同步状态
	private String status;
	// 云平台所属地区名，支持多选
	private String area_names;
	// 文件更新时间
	private Date upd_time;
	// 联机编号
	private String org_id;
	// 文件创建用户
	private String cre_user;
	// 文件的原文件名
	private String file_name;
	// 意见，文件发送失败时的原因
	private String suggest;
	// 文件所属文件夹id
	private String folder_id;
	// 云平台中文件源名
	private String source_name;
	// 密级，支持单选
	private String safe_level;
	// 主键
	private String id;
	// 文件路径
	private String file_path;
	// 文件所属RDS节点名
	private String logic_node_name;

	public String getPub_id() {
		return pub_id;
	}

	public void setPub_id(String pub_id) {
		this.pub_id = pub_id;
	}

	/**
	 * Creation and update times are java.util.Date, which JAXB writes as xs:dateTime values by
	 * default.
	 */
	public Date getCre_time() {
		return cre_time;
	}

	public void setCre_time(Date cre_time) {
		this.cre_time = cre_time;
	}

	public String getTheme_id() {
		return theme_id;
	}

	public void setTheme_id(String theme_id) {
		this.theme_id = theme_id;
	}

	/**
	 * Area ids and area names are two independent Strings; keeping several selected ids paired
	 * with their names, in the same order, is up to the code that sets them.
	 */
	public String getArea_ids() {
		return area_ids;
	}

	public void setArea_ids(String area_ids) {
		this.area_ids = area_ids;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLogic_node_id() {
		return logic_node_id;
	}

	public void setLogic_node_id(String logic_node_id) {
		this.logic_node_id = logic_node_id;
	}

	/**
	 * The sync status is text, and this class does not fix its set of allowed values.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getArea_names() {
		return area_names;
	}

	public void setArea_names(String area_names) {
		this.area_names = area_names;
	}

	public Date getUpd_time() {
		return upd_time;
	}

	public void setUpd_time(Date upd_time) {
		this.upd_time = upd_time;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getCre_user() {
		return cre_user;
	}

	public void setCre_user(String cre_user) {
		this.cre_user = cre_user;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getSuggest() {
		return suggest;
	}

	public void setSuggest(String suggest) {
		this.suggest = suggest;
	}

	public String getFolder_id() {
		return folder_id;
	}

	public void setFolder_id(String folder_id) {
		this.folder_id = folder_id;
	}

	public String getSource_name() {
		return source_name;
	}

	public void setSource_name(String source_name) {
		this.source_name = source_name;
	}

	/**
	 * The single-choice secrecy level is kept as a String, and no list of allowed levels is
	 * checked here.
	 */
	public String getSafe_level() {
		return safe_level;
	}

	public void setSafe_level(String safe_level) {
		this.safe_level = safe_level;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public String getLogic_node_name() {
		return logic_node_name;
	}

	public void setLogic_node_name(String logic_node_name) {
		this.logic_node_name = logic_node_name;
	}

}
