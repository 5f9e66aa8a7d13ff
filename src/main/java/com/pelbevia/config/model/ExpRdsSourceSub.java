/*
 * Holds one row with no logic. Every field starts null and setters store values unchecked. JAXB
 * works on the fields themselves and creates instances through the implicit public no-argument
 * constructor.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_source_sub for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpRdsSourceSub")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsSourceSub implements Serializable {

	/**
	 * Reading a serialized instance fails if this value differs from the one it was written with.
	 */
	private static final long serialVersionUID = -2860974375092770814L;

	private String id;
	/**
	 * Plain string; nothing here checks that it matches the id of any ExpRdsSourcePub row.
	 */
	private String rds_pub_id;
	private String sub_id;
	private String sub_node_id;
	private String sub_node_name;
	private String sub_user;
	private String sub_org_id;
	private String sub_org_name;
	/**
	 * sub_org_id, sub_org_name and sub_org_code are set one by one, and nothing keeps the three in
	 * step.
	 */
	private String sub_org_code;
	/**
	 * source_type and source_id are strings, as in ExpRdsSourcePub, so the two can be compared
	 * without conversion.
	 */
	private String source_type;
	private String source_id;
	private String org_id;
	/**
	 * org_id and org_name are kept apart from the sub_org_* fields above; filling one set does not
	 * fill the other.
	 */
	private String org_name;
	private String cre_user;
	private String node_id;
	private String server_id;
	private String domain_id;
	private String sub_resource_id;
	/**
	 * The only numeric fields here, both boxed so that null stays distinct from 0.
	 */
	private Integer dxp_cascade;
	/**
	 * Unlike ExpRdsSourcePub, this row has no Date field, so it carries no creation or update time
	 * at all.
	 */
	private Integer record_state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRds_pub_id() {
		return rds_pub_id;
	}

	public void setRds_pub_id(String rds_pub_id) {
		this.rds_pub_id = rds_pub_id;
	}

	public String getSub_id() {
		return sub_id;
	}

	public void setSub_id(String sub_id) {
		this.sub_id = sub_id;
	}

	public String getSub_node_id() {
		return sub_node_id;
	}

	public void setSub_node_id(String sub_node_id) {
		this.sub_node_id = sub_node_id;
	}

	public String getSub_node_name() {
		return sub_node_name;
	}

	public void setSub_node_name(String sub_node_name) {
		this.sub_node_name = sub_node_name;
	}

	public String getSub_user() {
		return sub_user;
	}

	public void setSub_user(String sub_user) {
		this.sub_user = sub_user;
	}

	public String getSub_org_id() {
		return sub_org_id;
	}

	public void setSub_org_id(String sub_org_id) {
		this.sub_org_id = sub_org_id;
	}

	public String getSub_org_name() {
		return sub_org_name;
	}

	public void setSub_org_name(String sub_org_name) {
		this.sub_org_name = sub_org_name;
	}

	public String getSub_org_code() {
		return sub_org_code;
	}

	public void setSub_org_code(String sub_org_code) {
		this.sub_org_code = sub_org_code;
	}

	public String getSource_type() {
		return source_type;
	}

	public void setSource_type(String source_type) {
		this.source_type = source_type;
	}

	public String getSource_id() {
		return source_id;
	}

	public void setSource_id(String source_id) {
		this.source_id = source_id;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getOrg_name() {
		return org_name;
	}

	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}

	public String getCre_user() {
		return cre_user;
	}

	public void setCre_user(String cre_user) {
		this.cre_user = cre_user;
	}

	public String getNode_id() {
		return node_id;
	}

	public void setNode_id(String node_id) {
		this.node_id = node_id;
	}

	public String getServer_id() {
		return server_id;
	}

	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	public String getDomain_id() {
		return domain_id;
	}

	public void setDomain_id(String domain_id) {
		this.domain_id = domain_id;
	}

	/**
	 * sub_id and sub_resource_id are separate values; setting one leaves the other unchanged.
	 */
	public String getSub_resource_id() {
		return sub_resource_id;
	}

	public void setSub_resource_id(String sub_resource_id) {
		this.sub_resource_id = sub_resource_id;
	}

	public Integer getDxp_cascade() {
		return dxp_cascade;
	}

	public void setDxp_cascade(Integer dxp_cascade) {
		this.dxp_cascade = dxp_cascade;
	}

	/**
	 * Returns the boxed value as stored, so callers must handle null before unboxing it to int.
	 */
	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}
}
