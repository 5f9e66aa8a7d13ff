/*
 * Holds one error record as a mutable, serializable bean. Every field starts at its Java default:
 * null for the strings and timestamps, and 0 for the two int fields. Each field is read and
 * written only through its own getter and setter pair, with no validation, copying or cross-field
 * checks. The fixed serialVersionUID lets instances be written out and read back as long as the
 * field set stays compatible.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 *  @Title: ErrorInfo.java
 */
public class ErrorInfo implements Serializable{

	/**
	 * Keeping this value fixed lets earlier serialized instances still be read after compatible
	 * edits; changing it makes them fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -3807946129431201140L;
	
	private String dbId;
	private String errorCode;
	/**
	 * errorType and sndState are plain ints, so an unset value reads as 0 rather than null.
	 */
	private int errorType;
	/**
	 * opTime and oldOptime are stored by reference. Timestamp is mutable, so a caller that still
	 * holds the object it passed in can change the value seen here.
	 */
	private Timestamp opTime;
	private String errorDriscript;
	private String errorContent;
	private String nodeId;
	private String errorValue;
	private String moniObjectId;
	private String moniType;
	private int sndState;
	private Timestamp oldOptime;
	private String alertLevel;
	private String mngNodeId;
	
	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public int getErrorType() {
		return errorType;
	}
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	public Timestamp getOpTime() {
		return opTime;
	}
	public void setOpTime(Timestamp opTime) {
		this.opTime = opTime;
	}
	public String getErrorDriscript() {
		return errorDriscript;
	}
	public void setErrorDriscript(String errorDriscript) {
		this.errorDriscript = errorDriscript;
	}
	public String getErrorContent() {
		return errorContent;
	}
	public void setErrorContent(String errorContent) {
		this.errorContent = errorContent;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getErrorValue() {
		return errorValue;
	}
	public void setErrorValue(String errorValue) {
		this.errorValue = errorValue;
	}
	public String getMoniObjectId() {
		return moniObjectId;
	}
	public void setMoniObjectId(String moniObjectId) {
		this.moniObjectId = moniObjectId;
	}
	public String getMoniType() {
		return moniType;
	}
	public void setMoniType(String moniType) {
		this.moniType = moniType;
	}
	public int getSndState() {
		return sndState;
	}
	public void setSndState(int sndState) {
		this.sndState = sndState;
	}
	public Timestamp getOldOptime() {
		return oldOptime;
	}
	public void setOldOptime(Timestamp oldOptime) {
		this.oldOptime = oldOptime;
	}
	public String getAlertLevel() {
		return alertLevel;
	}
	public void setAlertLevel(String alertLevel) {
		this.alertLevel = alertLevel;
	}
	public String getMngNodeId() {
		return mngNodeId;
	}
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
	
	
	
	

}
