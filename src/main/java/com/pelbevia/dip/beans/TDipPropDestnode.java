/*
 * Serializable bean tying a record, by dbid, propId and subId, to a destination node, server and
 * datasource, with a status, a cascade type and a map of extra cascade data.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TDipPropDestnode implements Serializable{
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable after compatible
	 * field changes, and changing it makes them unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String dbid;
	private String propId;
	private String subId;
	private String destNodeId;
	private String destServerId;
	private String datasourceId;
	private String status;
	private String cascadeType;
	/**
	 * The map starts as an empty HashMap, so its getter returns a usable map by default. For Java
	 * serialization to succeed, every value put into it must itself be serializable.
	 */
	private Map<String, Object> casecadeData = new HashMap<String, Object>();

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public String getDestNodeId() {
		return destNodeId;
	}

	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}

	public String getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDestServerId() {
		return destServerId;
	}

	public void setDestServerId(String destServerId) {
		this.destServerId = destServerId;
	}

	public String getCascadeType() {
		return cascadeType;
	}

	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}

	/**
	 * The getter and setter keep the field's spelling casecadeData rather than cascadeData.
	 */
	public Map<String, Object> getCasecadeData() {
		return casecadeData;
	}

	public void setCasecadeData(Map<String, Object> casecadeData) {
		this.casecadeData = casecadeData;
	}
	


}
