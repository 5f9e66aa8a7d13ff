/*
 * Holds one monitoring log record for a file passing through a node: message and batch
 * identifiers, the file's name, uuid and size, in and out timestamps, the source, destination,
 * current, next-hop and managing node fields, and a send flag. The class only stores values
 * through getters and setters and has no logic of its own.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.sql.Timestamp;

public class RunMoniFileLog implements Serializable {

	/**
	 * A fixed value of 1L; serialized instances stay readable after a field change only as long as
	 * the classes on both sides still match in the fields they share.
	 */
	private static final long serialVersionUID = 1L;


	private String dbid;


	/**
	 * The long fields default to 0 when their setter is never called, so 0 cannot be told apart
	 * from "not set".
	 */
	private long msgId;

	private String propid;

	private long queryBatchTime;


	private String msgType;


	/**
	 * The snake_case field names give bean property names such as file_name, so any mapping done
	 * by property name has to use these exact names.
	 */
	private String file_name;


	private String file_uuid;


	private long file_size;

	/**
	 * Stores the caller's Timestamp reference without a copy, so changing that object later also
	 * changes this record's value.
	 */
	private Timestamp inTime;


	private Timestamp outTime;


	private String nodeId;


	private String srcNodeId;


	private String destNodeId;


	private String nextnodeIp;


	/**
	 * Stored as a String; the class does not check or limit which values it holds.
	 */
	private String sendFlag;


	private String mngNodeId;


	public String getDbid() {
		return dbid;
	}


	public void setDbid(String dbid) {
		this.dbid = dbid;
	}


	public long getMsgId() {
		return msgId;
	}


	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}


	public String getPropid() {
		return propid;
	}


	public void setPropid(String propid) {
		this.propid = propid;
	}


	public long getQueryBatchTime() {
		return queryBatchTime;
	}


	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}


	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}


	public String getFile_name() {
		return file_name;
	}


	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}


	public String getFile_uuid() {
		return file_uuid;
	}


	public void setFile_uuid(String file_uuid) {
		this.file_uuid = file_uuid;
	}


	public long getFile_size() {
		return file_size;
	}


	public void setFile_size(long file_size) {
		this.file_size = file_size;
	}


	public Timestamp getInTime() {
		return inTime;
	}


	public void setInTime(Timestamp inTime) {
		this.inTime = inTime;
	}


	public Timestamp getOutTime() {
		return outTime;
	}


	public void setOutTime(Timestamp outTime) {
		this.outTime = outTime;
	}


	public String getNodeId() {
		return nodeId;
	}


	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}


	public String getSrcNodeId() {
		return srcNodeId;
	}


	public void setSrcNodeId(String srcNodeId) {
		this.srcNodeId = srcNodeId;
	}


	public String getDestNodeId() {
		return destNodeId;
	}


	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}


	public String getNextnodeIp() {
		return nextnodeIp;
	}


	public void setNextnodeIp(String nextnodeIp) {
		this.nextnodeIp = nextnodeIp;
	}


	public String getSendFlag() {
		return sendFlag;
	}


	public void setSendFlag(String sendFlag) {
		this.sendFlag = sendFlag;
	}


	public String getMngNodeId() {
		return mngNodeId;
	}


	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}



}
