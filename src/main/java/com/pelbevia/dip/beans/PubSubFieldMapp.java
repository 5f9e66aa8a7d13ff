/*
 * Describes one pairing of a pub-side field name with a sub-side field name that belongs to a
 * PubSubTableMapp, together with state, flag and text values for that pairing. Three constructors
 * fill different subsets of the fields, and plain setters fill the rest. No method checks or links
 * any values.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

public class PubSubFieldMapp implements Serializable {
	
	private static final long serialVersionUID = 4637344068376030504L;
	

	private String id;
	

	/**
	 * The owning table mapping is held both as an object here and as an id string in
	 * pubSubTableMapId. The two are set independently, so setting one does not update the other,
	 * and they can disagree.
	 */
	private PubSubTableMapp pubSubTableMapp;
	

	private String pubField;
	

	private String subField;

	
	private String updateUser;
	

	private Date updateTime;
	

	private int recordState;
	

	private String remark;
	

	private int isFilePathField;
	

	private int isAuditField;
	

	private String dataTransferSql;
	private String  pubSubTableMapId;
	private String subFieldType;
	private String dict; 
	/**
	 * Leaves every field at its default, null for objects and 0 for ints, so callers can fill the
	 * object entirely through setters.
	 */
	public PubSubFieldMapp () {}
	
	
	/**
	 * Sets the id, the mapping, both field names, the updater and the state. updateTime and remark
	 * stay null, and isFilePathField, isAuditField, dataTransferSql, pubSubTableMapId,
	 * subFieldType and dict keep their defaults.
	 */
	public PubSubFieldMapp(String id, PubSubTableMapp pubSubTableMapp,
			String pubField, String subField, String updateUser,
			int recordState) {
		this.id = id;
		this.pubSubTableMapp = pubSubTableMapp;
		this.pubField = pubField;
		this.subField = subField;
		this.updateUser = updateUser;
		this.recordState = recordState;
	}


	/**
	 * Works like the six-argument form but also sets updateTime and remark. The six fields
	 * declared after remark still keep their defaults and must be set separately when needed.
	 */
	public PubSubFieldMapp(String id, PubSubTableMapp pubSubTableMapp,
			String pubField, String subField, String updateUser,
			Date updateTime, int recordState, String remark) {
		this.id = id;
		this.pubSubTableMapp = pubSubTableMapp;
		this.pubField = pubField;
		this.subField = subField;
		this.updateUser = updateUser;
		this.updateTime = updateTime;
		this.recordState = recordState;
		this.remark = remark;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the pubSubTableMapp
	 */
	public PubSubTableMapp getPubSubTableMapp() {
		return pubSubTableMapp;
	}
	/**
	 * @param pubSubTableMapp the pubSubTableMapp to set
	 */
	public void setPubSubTableMapp(PubSubTableMapp pubSubTableMapp) {
		this.pubSubTableMapp = pubSubTableMapp;
	}
	/**
	 * @return the pubField
	 */
	public String getPubField() {
		return pubField;
	}
	/**
	 * @param pubField the pubField to set
	 */
	public void setPubField(String pubField) {
		this.pubField = pubField;
	}
	/**
	 * @return the subField
	 */
	public String getSubField() {
		return subField;
	}
	/**
	 * @param subField the subField to set
	 */
	public void setSubField(String subField) {
		this.subField = subField;
	}

	/**
	 * @return the updateUser
	 */
	public String getUpdateUser() {
		return updateUser;
	}
	/**
	 * @param updateUser the updateUser to set
	 */
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}
	/**
	 * @return the updateTime
	 */
	public Date getUpdateTime() {
		return updateTime;
	}
	/**
	 * @param updateTime the updateTime to set
	 */
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	/**
	 * @return the recordState
	 */
	public int getRecordState() {
		return recordState;
	}
	/**
	 * @param recordState the recordState to set
	 */
	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}
	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}
	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}


	/**
	 * isFilePathField and isAuditField are plain ints with no range check, so any value passed to
	 * the setter is kept exactly as given.
	 */
	public int getIsFilePathField() {
		return isFilePathField;
	}


	public void setIsFilePathField(int isFilePathField) {
		this.isFilePathField = isFilePathField;
	}


	public int getIsAuditField() {
		return isAuditField;
	}


	public void setIsAuditField(int isAuditField) {
		this.isAuditField = isAuditField;
	}


	public String getDataTransferSql() {
		return dataTransferSql;
	}


	public void setDataTransferSql(String dataTransferSql) {
		this.dataTransferSql = dataTransferSql;
	}


	public String getPubSubTableMapId() {
		return pubSubTableMapId;
	}


	public void setPubSubTableMapId(String pubSubTableMapId) {
		this.pubSubTableMapId = pubSubTableMapId;
	}


	public String getSubFieldType() {
		return subFieldType;
	}


	public void setSubFieldType(String subFieldType) {
		this.subFieldType = subFieldType;
	}


	public String getDict() {
		return dict;
	}


	public void setDict(String dict) {
		this.dict = dict;
	}	
	
}
