package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_sub_service for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpRdsSubService")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsSubService implements Serializable {

	private static final long serialVersionUID = 2065934426373528620L;

	private String id;
	private String pub_id;
	private String sub_ser_id;
	private String org_id;
	private String user_id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPub_id() {
		return pub_id;
	}

	public void setPub_id(String pub_id) {
		this.pub_id = pub_id;
	}

	public String getSub_ser_id() {
		return sub_ser_id;
	}

	public void setSub_ser_id(String sub_ser_id) {
		this.sub_ser_id = sub_ser_id;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
