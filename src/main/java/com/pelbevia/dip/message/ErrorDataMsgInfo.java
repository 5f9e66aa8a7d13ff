/*
 * Serializable bean for one data error: the database, table, node, source, operation type,
 * message, primary key, time, raw data bytes, property and managing node. Every field starts null
 * until its setter runs.
 */
package com.pelbevia.dip.message;

import java.io.Serializable;
import java.sql.Timestamp;

public class ErrorDataMsgInfo implements Serializable {
	
	private static final long serialVersionUID = 7214837498726646445L;
	private String dbId;
	private String tableName;
	private String nodeId;
	private String sourceId;
	private String opType;
	private String errorMsg;
	private String pkInfo;
	private Timestamp opTime;
	/**
	 * The getter and setter pass the array reference itself, so a caller who changes the array
	 * later also changes what this object holds.
	 */
	private byte[] datamsg;
	private String propId;
	private String mngNodeId;
	
	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getSourceId() {
		return sourceId;
	}
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	public String getOpType() {
		return opType;
	}
	public void setOpType(String opType) {
		this.opType = opType;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	public String getPkInfo() {
		return pkInfo;
	}
	public void setPkInfo(String pkInfo) {
		this.pkInfo = pkInfo;
	}
	public Timestamp getOpTime() {
		return opTime;
	}
	public void setOpTime(Timestamp opTime) {
		this.opTime = opTime;
	}
	public byte[] getDatamsg() {
		return datamsg;
	}
	public void setDatamsg(byte[] datamsg) {
		this.datamsg = datamsg;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getPropId() {
		return propId;
	}
	public void setPropId(String propId) {
		this.propId = propId;
	}
	public String getMngNodeId() {
		return mngNodeId;
	}
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
	
	
}
