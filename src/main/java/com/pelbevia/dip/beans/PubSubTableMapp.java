/*
 * Links one published table resource to one subscribed table resource by their identifiers, with
 * the last updating user and time, a record state and a free-text remark. It is Serializable with
 * a fixed serialVersionUID, so it can be written and read as a Java object while the field set
 * stays compatible.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Mapping of a published table to a subscribed table (table pub_sub_table_mapp).
 */
public class PubSubTableMapp implements Serializable {

	private static final long serialVersionUID = -2392473529268696834L;

	private String id;
	private String pubDbResTableId;
	private String subDbResTableId;
	private String updateUser;
	private Date updateTime;
	/**
	 * A primitive int, so an unset state reads as 0, and callers cannot tell an unset state from
	 * an explicit 0.
	 */
	private int recordState;
	private String remark;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPubDbResTableId() {
		return pubDbResTableId;
	}

	public void setPubDbResTableId(String pubDbResTableId) {
		this.pubDbResTableId = pubDbResTableId;
	}

	public String getSubDbResTableId() {
		return subDbResTableId;
	}

	public void setSubDbResTableId(String subDbResTableId) {
		this.subDbResTableId = subDbResTableId;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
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
}
