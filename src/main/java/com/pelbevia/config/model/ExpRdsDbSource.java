/*
 * Holds one row and has no logic of its own. No constructor is declared, so JAXB creates instances
 * through the implicit public no-argument constructor and then fills the fields directly, without
 * calling these setters.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_db_source for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpRdsDbSource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsDbSource implements Serializable {

	/**
	 * Reading a serialized object fails with InvalidClassException if this value differs from the
	 * one it was written with.
	 */
	private static final long serialVersionUID = 3954333756048621224L;

	private String id;
	private String db_id;
	private String db_name;
	/**
	 * Nothing ties logic_node_name to logic_node_id, or org_id to any org row; each setter stores
	 * its value alone.
	 */
	private String logic_node_id;
	private String logic_node_name;
	private String org_id;
	private String cre_user;
	/**
	 * Both times are java.util.Date, which JAXB writes as xsd:dateTime.
	 */
	private Date cre_time;
	private Date upd_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDb_id() {
		return db_id;
	}

	public void setDb_id(String db_id) {
		this.db_id = db_id;
	}

	public String getDb_name() {
		return db_name;
	}

	public void setDb_name(String db_name) {
		this.db_name = db_name;
	}

	public String getLogic_node_id() {
		return logic_node_id;
	}

	public void setLogic_node_id(String logic_node_id) {
		this.logic_node_id = logic_node_id;
	}

	public String getLogic_node_name() {
		return logic_node_name;
	}

	public void setLogic_node_name(String logic_node_name) {
		this.logic_node_name = logic_node_name;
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

	/**
	 * Hands out the stored Date object, so the caller shares it with this row.
	 */
	public Date getCre_time() {
		return cre_time;
	}

	public void setCre_time(Date cre_time) {
		this.cre_time = cre_time;
	}

	public Date getUpd_time() {
		return upd_time;
	}

	public void setUpd_time(Date upd_time) {
		this.upd_time = upd_time;
	}
}
