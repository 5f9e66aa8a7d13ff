/*
 * Holds header values for a cached message, filled in by one of two constructors. Each constructor
 * leaves a different set of fields at their defaults until a setter fills them.
 */
package com.pelbevia.dip.message;

import java.sql.Timestamp;

public class DbCacheHeadMsg {
	private String propId;
	private String subId;
	private int msgState;
	private String destNodeId;
	private Timestamp opTime;
	private String msgType;
	private String cascadeType;//级联发送标记
	private String orderlyFlag;//是否顺序控制
	

	/**
	 * Sets the state and time. subId, msgType and cascadeType stay null.
	 */
	public DbCacheHeadMsg(String propId, int msgState, String destNodeId,
			Timestamp opTime,String orderlyFlag) {
		this.propId = propId;
		this.msgState = msgState;
		this.destNodeId = destNodeId;
		this.opTime = opTime;
		this.orderlyFlag = orderlyFlag;
	}
	
	
	/**
	 * Sets the sub id, message type and cascade flag. msgState stays 0 and opTime stays null, so
	 * callers using this form must set those values themselves if they need them.
	 */
	public DbCacheHeadMsg(String propId, String subId, String destNodeId,
			String msgType,String orderlyFlag,String cascadeType) {
		this.propId = propId;
		this.subId = subId;
		this.destNodeId = destNodeId;
		this.msgType = msgType;
		this.orderlyFlag = orderlyFlag;
		this.cascadeType = cascadeType;
	}


	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	public String getDestNodeId() {
		return destNodeId;
	}

	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}

	public Timestamp getOpTime() {
		return opTime;
	}

	public void setOpTime(Timestamp opTime) {
		this.opTime = opTime;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}


	public String getOrderlyFlag() {
		return orderlyFlag;
	}


	public void setOrderlyFlag(String orderlyFlag) {
		this.orderlyFlag = orderlyFlag;
	}


	public String getCascadeType() {
		return cascadeType;
	}


	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}
	
	
}
