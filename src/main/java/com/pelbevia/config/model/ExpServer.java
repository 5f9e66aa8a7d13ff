/*
 * Holds one server row as nullable fields bound straight to XML by JAXB; the accessors serve only
 * Java callers.
 */
package com.pelbevia.config.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table server for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "ExpServer")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExpServer implements Serializable {

	/**
	 * Fixed serialization id; changing it makes instances serialized earlier fail to load.
	 */
	private static final long serialVersionUID = -4592951326281329518L;

	private String id;
	private String name;
	private String node_id;
	/**
	 * Integer, so a port missing from an imported file stays null rather than 0.
	 */
	private Integer mng_agent_port;
	private String mng_node_id;
	private Integer record_state;
	/**
	 * JAXB writes and reads this Date as an xs:dateTime element; it is null when the element is
	 * absent.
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

	public String getNode_id() {
		return node_id;
	}

	public void setNode_id(String node_id) {
		this.node_id = node_id;
	}

	public Integer getMng_agent_port() {
		return mng_agent_port;
	}

	public void setMng_agent_port(Integer mng_agent_port) {
		this.mng_agent_port = mng_agent_port;
	}

	public String getMng_node_id() {
		return mng_node_id;
	}

	public void setMng_node_id(String mng_node_id) {
		this.mng_node_id = mng_node_id;
	}

	public Integer getRecord_state() {
		return record_state;
	}

	public void setRecord_state(Integer record_state) {
		this.record_state = record_state;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
}
