package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_pub_service for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpRdsPubService")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsPubService implements Serializable {

	private static final long serialVersionUID = 4211902986225840174L;

	private String id;
	private String server_id;
	private String accept_org_id;
	private String org_id;
	private String user_id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServer_id() {
		return server_id;
	}

	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	public String getAccept_org_id() {
		return accept_org_id;
	}

	public void setAccept_org_id(String accept_org_id) {
		this.accept_org_id = accept_org_id;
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
