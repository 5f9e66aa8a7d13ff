/*
 * Holds one row with no behaviour of its own. JAXB reads and writes the fields directly, so getter
 * and setter names play no part in the binding. Every field starts null until it is set.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_table_resource for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpRdsTableResource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsTableResource implements Serializable {

	/**
	 * Reading a serialized instance fails with InvalidClassException if this value does not match.
	 */
	private static final long serialVersionUID = -3665449024191478069L;

	private String id;
	private String name;
	private String db_id;
	private String table_name;
	private String org_id;
	/**
	 * Named organ_name here, while ExpRdsSourcePub uses org_name; nothing keeps it in step with
	 * org_id.
	 */
	private String organ_name;
	private String pub_id;
	private String theme_id;
	private String source_code;
	/**
	 * One string despite the plural name; this class does no splitting or checking.
	 */
	private String area_ids;
	/**
	 * A String here, whereas ExpRdsSourcePub keeps status as an Integer.
	 */
	private String status;
	private String cata_id;
	private String cre_user;
	/**
	 * Creation and update times as java.util.Date, written by JAXB as xsd:dateTime and omitted
	 * when null.
	 */
	private Date cre_time;
	private Date upd_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDb_id() {
		return db_id;
	}

	public void setDb_id(String db_id) {
		this.db_id = db_id;
	}

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getOrgan_name() {
		return organ_name;
	}

	public void setOrgan_name(String organ_name) {
		this.organ_name = organ_name;
	}

	public String getPub_id() {
		return pub_id;
	}

	public void setPub_id(String pub_id) {
		this.pub_id = pub_id;
	}

	public String getTheme_id() {
		return theme_id;
	}

	public void setTheme_id(String theme_id) {
		this.theme_id = theme_id;
	}

	public String getSource_code() {
		return source_code;
	}

	public void setSource_code(String source_code) {
		this.source_code = source_code;
	}

	public String getArea_ids() {
		return area_ids;
	}

	public void setArea_ids(String area_ids) {
		this.area_ids = area_ids;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCata_id() {
		return cata_id;
	}

	public void setCata_id(String cata_id) {
		this.cata_id = cata_id;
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

	/**
	 * Returns the stored Date object itself, so callers share it with this row.
	 */
	public Date getUpd_time() {
		return upd_time;
	}

	/**
	 * Keeps the caller's Date reference as is, without copying it.
	 */
	public void setUpd_time(Date upd_time) {
		this.upd_time = upd_time;
	}
}
