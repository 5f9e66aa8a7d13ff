/*
 * Serializable, JAXB-mapped holder pairing a datasource id and a logic node id with a raw byte
 * array; field access makes the XML elements take the field names, underscores included.
 */
package com.pelbevia.config.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExpDataStruct")  
@XmlAccessorType(XmlAccessType.FIELD)  
public class ExpDataStruct implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String datasource_id;
	private String logic_node_id;
	private byte[] data_struct;
	public String getDatasource_id() {
		return datasource_id;
	}
	public void setDatasource_id(String datasourceId) {
		this.datasource_id = datasourceId;
	}
	public String getLogic_node_id() {
		return logic_node_id;
	}
	public void setLogic_node_id(String logicNodeId) {
		this.logic_node_id = logicNodeId;
	}
	/**
	 * The stored array itself is returned, and the setter keeps the caller's array, so changes
	 * made through either reference show up in this object.
	 */
	public byte[] getData_struct() {
		return data_struct;
	}
	public void setData_struct(byte[] dataStruct) {
		this.data_struct = dataStruct;
	}
	
}
