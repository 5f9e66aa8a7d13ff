/*
 * Holds one folder row with no behaviour. JAXB reads and writes the fields themselves, so getter
 * and setter names play no part in the binding. Every field starts null until it is set.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_folder for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpRdsFolder")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsFolder implements Serializable {

	/**
	 * A mismatch between this value and the one in a serialized stream makes reading that stream
	 * fail.
	 */
	private static final long serialVersionUID = 597137005514159976L;

	private String id;
	private String folder_name;
	/**
	 * Kept as plain text; this class neither checks nor normalises the path.
	 */
	private String store_path;
	private String pub_id;
	private String logic_node_id;
	/**
	 * Set separately from logic_node_id, and no code here keeps the two in step.
	 */
	private String logic_node_name;
	private String org_id;
	private String cre_user;
	private String source_code;
	private String theme_id;
	/**
	 * One string even though the name is plural; nothing here splits or checks it.
	 */
	private String area_ids;
	private String cata_id;
	/**
	 * java.util.Date fields, marshalled by JAXB as xsd:dateTime; a null one is left out of the
	 * XML.
	 */
	private Date cre_time;
	private Date upd_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFolder_name() {
		return folder_name;
	}

	public void setFolder_name(String folder_name) {
		this.folder_name = folder_name;
	}

	public String getStore_path() {
		return store_path;
	}

	public void setStore_path(String store_path) {
		this.store_path = store_path;
	}

	public String getPub_id() {
		return pub_id;
	}

	public void setPub_id(String pub_id) {
		this.pub_id = pub_id;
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

	public String getSource_code() {
		return source_code;
	}

	public void setSource_code(String source_code) {
		this.source_code = source_code;
	}

	public String getTheme_id() {
		return theme_id;
	}

	public void setTheme_id(String theme_id) {
		this.theme_id = theme_id;
	}

	public String getArea_ids() {
		return area_ids;
	}

	public void setArea_ids(String area_ids) {
		this.area_ids = area_ids;
	}

	public String getCata_id() {
		return cata_id;
	}

	public void setCata_id(String cata_id) {
		this.cata_id = cata_id;
	}

	/**
	 * Returns the stored Date itself rather than a copy.
	 */
	public Date getCre_time() {
		return cre_time;
	}

	/**
	 * Stores the caller's Date object as is, so later changes made through that reference show in
	 * this row.
	 */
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
