/*
 * Serializable description of one data file to send: its path, table, destination node, last
 * error, attempt count and send properties.
 */
package com.pelbevia.dip.message;

import java.io.Serializable;
import java.util.Map;

public class SendDataFileMsg implements Serializable{
	private static final long serialVersionUID = 2622908361227146777L;
	private String fileName;
	private String tableName;//控制文件对应的表名
	private String destNodeId;
	private String error;
	/**
	 * Starts at 0. setSendTimes replaces the count, so callers must pass the new total rather than
	 * an increment.
	 */
	private int sendTimes = 0;
	/**
	 * Stored and returned as the same map reference, without a copy.
	 */
	private Map<String, Object> sendProp;

	public SendDataFileMsg() {
		
	}
	
	/**
	 * The path argument is stored as fileName. tableName stays null in this form.
	 */
	public SendDataFileMsg(
			String filePath
			) {
		this.fileName = filePath;
	}
	
	public SendDataFileMsg(
			String filePath,
			String tableName
			) {
		this.fileName = filePath;
		this.tableName = tableName;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getDestNodeId() {
		return destNodeId;
	}
	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getSendTimes() {
		return sendTimes;
	}

	public void setSendTimes(int sentTimes) {
		this.sendTimes = sentTimes;
	}

	public Map<String, Object> getSendProp() {
		return sendProp;
	}

	public void setSendProp(Map<String, Object> sendProp) {
		this.sendProp = sendProp;
	}

}
