/*
 * Links a subscriber's resource and table to a publisher's resource, database resource and table.
 * It also holds the organisation number, an approval status and the approval comment. JAXB binds
 * it to XML through its fields, and Java serialization can store it. It has only getters and
 * setters and performs no checks.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML root element is spelled ExpPubSubDbsourceRelation with a lowercase s, so documents must
 * use exactly that name to unmarshal into this class.
 */
@XmlRootElement(name = "ExpPubSubDbsourceRelation")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpPubSubDbSourceRelation implements Serializable {

	private static final long serialVersionUID = 2261263782589159154L;

	// 消费者发布资源refId
	private String sub_db_id;
	// 消费者发布资源表refId
	private String sub_tab_id;
	// 发布者resourceId
	private String pub_id;
	// 审批意见
	private String suggest;
	private String id;
	// 审批状态 0-审批拒绝 1-审批同意 2-待授权 3-已授权
	private String status;
	// 单位联机编号
	private String org_id;
	// 订阅者Id
	private String sub_id;
	// 发布者dbresourceid
	private String pub_db_id;
	// 发布者表Id
	private String pub_tab_id;

	public String getSub_db_id() {
		return sub_db_id;
	}

	public void setSub_db_id(String sub_db_id) {
		this.sub_db_id = sub_db_id;
	}

	public String getSub_tab_id() {
		return sub_tab_id;
	}

	public void setSub_tab_id(String sub_tab_id) {
		this.sub_tab_id = sub_tab_id;
	}

	public String getPub_id() {
		return pub_id;
	}

	public void setPub_id(String pub_id) {
		this.pub_id = pub_id;
	}

	public String getSuggest() {
		return suggest;
	}

	public void setSuggest(String suggest) {
		this.suggest = suggest;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Status is text, so approval codes such as "1" are compared as strings, not as integers.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getSub_id() {
		return sub_id;
	}

	public void setSub_id(String sub_id) {
		this.sub_id = sub_id;
	}

	public String getPub_db_id() {
		return pub_db_id;
	}

	public void setPub_db_id(String pub_db_id) {
		this.pub_db_id = pub_db_id;
	}

	public String getPub_tab_id() {
		return pub_tab_id;
	}

	public void setPub_tab_id(String pub_tab_id) {
		this.pub_tab_id = pub_tab_id;
	}

}
