/*
 * Extends DataMonitor with a real file name, a numeric message id, and source and destination node
 * ids, each held in a plain getter and setter pair. msgId is a primitive long, so it reads 0 until
 * set.
 */
package com.pelbevia.dip.beans;

/**
 *  @Title: FileMonitorLog.java
 */
public class FileMonitorLog extends DataMonitor{

	private static final long serialVersionUID = -3845390611650180704L;

	private String fileRealName;
	private long msgId;
	private String srcNodeId;
	private String destNodeId;
	public String getFileRealName() {
		return fileRealName;
	}
	public void setFileRealName(String fileRealName) {
		this.fileRealName = fileRealName;
	}
	public long getMsgId() {
		return msgId;
	}
	public void setMsgId(long msgId) {
		this.msgId = msgId;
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
	
	
}
