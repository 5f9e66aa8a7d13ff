/*
 * Holds one row and has no behaviour. Every field starts null and each setter stores its argument
 * unchecked. JAXB works on the fields, not the accessors, and creates instances through the
 * implicit public no-argument constructor.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table rds_source_pub for config export and import. Bound by field, so each field name
 * is both the column name and the XML element name. Holds the columns of the resource catalogue
 * (pub_id, source_type, source_id, accept_org_*) and those the cascade DAO writes.
 */
@XmlRootElement(name = "ExpRdsSourcePub")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpRdsSourcePub implements Serializable {

	/**
	 * Reading a serialized instance fails with InvalidClassException if this value does not match
	 * the one used when it was written.
	 */
	private static final long serialVersionUID = -1539322901695315481L;

	private String id;
	private String name;
	private String pub_id;
	private String source_type;
	private String source_id;
	private String accept_org_id;
	/**
	 * Stored next to accept_org_id, with nothing keeping the id and the name in step; the same
	 * holds for org_id and org_name.
	 */
	private String accept_org_name;
	private String org_id;
	private String org_name;
	private String cre_user;
	private String node_id;
	private String server_id;
	private String resource_id;
	/**
	 * A boxed Integer like the other numeric fields here, so null marks a value that was not
	 * given, as distinct from 0.
	 */
	private Integer type;
	private String pub_scope;
	private String resource_code;
	private Integer dxp_cascade;
	/**
	 * mng_node_id and domain_id are free text, and no link between them is checked.
	 */
	private String mng_node_id;
	private String domain_id;
	/**
	 * Integer here, while the status field of ExpRdsTableResource is a String, so values copied
	 * between the two need converting.
	 */
	private Integer status;
	private String pub_resource_id;
	private Integer down_cascade_status;
	private Integer record_state;
	/**
	 * The only time field in this row. JAXB writes it as xsd:dateTime and leaves it out of the XML
	 * when it is null.
	 */
	private Date update_time;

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

	public String getPub_id() {
		return pub_id;
	}

	public void setPub_id(String pub_id) {
		this.pub_id = pub_id;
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

	public String getAccept_org_id() {
		return accept_org_id;
	}

	public void setAccept_org_id(String accept_org_id) {
		this.accept_org_id = accept_org_id;
	}

	public String getAccept_org_name() {
		return accept_org_name;
	}

	public void setAccept_org_name(String accept_org_name) {
		this.accept_org_name = accept_org_name;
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

	public String getResource_id() {
		return resource_id;
	}

	public void setResource_id(String resource_id) {
		this.resource_id = resource_id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getPub_scope() {
		return pub_scope;
	}

	public void setPub_scope(String pub_scope) {
		this.pub_scope = pub_scope;
	}

	public String getResource_code() {
		return resource_code;
	}

	public void setResource_code(String resource_code) {
		this.resource_code = resource_code;
	}

	/**
	 * Integer rather than boolean, so null, 0 or any other number can be stored; nothing here
	 * limits the range.
	 */
	public Integer getDxp_cascade() {
		return dxp_cascade;
	}

	public void setDxp_cascade(Integer dxp_cascade) {
		this.dxp_cascade = dxp_cascade;
	}

	public String getMng_node_id() {
		return mng_node_id;
	}

	public void setMng_node_id(String mng_node_id) {
		this.mng_node_id = mng_node_id;
	}

	public String getDomain_id() {
		return domain_id;
	}

	public void setDomain_id(String domain_id) {
		this.domain_id = domain_id;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * pub_resource_id and resource_id are separate fields; setting one leaves the other unchanged.
	 */
	public String getPub_resource_id() {
		return pub_resource_id;
	}

	public void setPub_resource_id(String pub_resource_id) {
		this.pub_resource_id = pub_resource_id;
	}

	public Integer getDown_cascade_status() {
		return down_cascade_status;
	}

	public void setDown_cascade_status(Integer down_cascade_status) {
		this.down_cascade_status = down_cascade_status;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	/**
	 * Returns the stored Date object, not a copy.
	 */
	public Date getUpdate_time() {
		return update_time;
	}

	/**
	 * Keeps the caller's Date object itself, so later changes made through that reference show
	 * here.
	 */
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
}
