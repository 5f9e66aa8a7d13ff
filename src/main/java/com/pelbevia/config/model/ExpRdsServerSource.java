package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_server_source for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpRdsServerSource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsServerSource implements Serializable {

	private static final long serialVersionUID = 3933576707947689377L;

	private String id;
	private String pub_id;
	private String charge_org_id;
	private String cre_user;
	private Date cre_time;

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

	public String getCharge_org_id() {
		return charge_org_id;
	}

	public void setCharge_org_id(String charge_org_id) {
		this.charge_org_id = charge_org_id;
	}

	public String getCre_user() {
		return cre_user;
	}

	public void setCre_user(String cre_user) {
		this.cre_user = cre_user;
	}

	public Date getCre_time() {
		return cre_time;
	}

	public void setCre_time(Date cre_time) {
		this.cre_time = cre_time;
	}
}
