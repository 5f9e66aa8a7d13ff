/*
 * One table belonging to a published database resource. It holds the table name, a master flag, a
 * save order, structure text, file path settings, audit fields, a trigger mode and
 * cdcServerParams. It is serializable with a fixed serialVersionUID and holds plain fields only.
 * The int fields default to 0, and the strings and dates to null.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

public class PubDbResTable implements Serializable{

	/**
	 * The fixed value lets serialized instances be read back after compatible changes; altering it
	 * breaks reading of earlier serialized forms.
	 */
	private static final long serialVersionUID = -8226065782435094781L;
	private String id;
	private String pubResourceId;
    private String tableName;
    /**
     * isMaster is an int rather than a boolean, so any value can be stored; what counts as master
     * is decided by the code that reads it.
     */
    private int isMaster;
    /**
     * saveSequence is kept exactly as given; no ordering is applied here, so sorting tables by it
     * is left to the code that uses these beans.
     */
    private int saveSequence;
    private String pubStruct;
	private int filePathType;
	private String relativeRootPath;
	/**
	 * createTime and updateTime are set by the caller and kept by reference. No setter stamps
	 * them, and because Date is mutable, the caller's object is shared.
	 */
	private Date createTime;
	private String createUser;
	private Date updateTime;
	private String updateUser;
	private int recordState;
	private String remark;
	private String triggerMode;
	/**
	 * cdcServerParams, like pubStruct and triggerMode, is stored as a raw string with no parsing
	 * or validation here.
	 */
	private String cdcServerParams;
    
    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPubResourceId() {
		return pubResourceId;
	}
	public void setPubResourceId(String pubResourceId) {
		this.pubResourceId = pubResourceId;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public int getIsMaster() {
		return isMaster;
	}
	public void setIsMaster(int isMaster) {
		this.isMaster = isMaster;
	}
	public int getSaveSequence() {
		return saveSequence;
	}
	public void setSaveSequence(int saveSequence) {
		this.saveSequence = saveSequence;
	}
	
	public int getFilePathType() {
		return filePathType;
	}
	public void setFilePathType(int filePathType) {
		this.filePathType = filePathType;
	}
	public String getRelativeRootPath() {
		return relativeRootPath;
	}
	public void setRelativeRootPath(String relativeRootPath) {
		this.relativeRootPath = relativeRootPath;
	}
	
	
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public String getCreateUser() {
		return createUser;
	}
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	public String getUpdateUser() {
		return updateUser;
	}
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}
	public int getRecordState() {
		return recordState;
	}
	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public String getPubStruct() {
		return pubStruct;
	}
	public void setPubStruct(String pubStruct) {
		this.pubStruct = pubStruct;
	}
	public String getTriggerMode() {
		return triggerMode;
	}
	public void setTriggerMode(String triggerMode) {
		this.triggerMode = triggerMode;
	}
	public String getCdcServerParams() {
		return cdcServerParams;
	}
	public void setCdcServerParams(String cdcServerParams) {
		this.cdcServerParams = cdcServerParams;
	}
	
	
	
}
