package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Row of table domain_node for config export and import. Bound by field, so each field name is
 * both the column name and the XML element name.
 */
@XmlRootElement(name = "DomainNode")
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainNode implements Serializable {

	private static final long serialVersionUID = -3404776799363897813L;

	private String id;
	private String node_id;
	private String domain_id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNode_id() {
		return node_id;
	}

	public void setNode_id(String node_id) {
		this.node_id = node_id;
	}

	public String getDomain_id() {
		return domain_id;
	}

	public void setDomain_id(String domain_id) {
		this.domain_id = domain_id;
	}
}
