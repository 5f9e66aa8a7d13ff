/*
 * Holds one property definition as a mutable bean. It carries identifiers, the node and datasource
 * it belongs to, a work mode with an interval or schedule string, last and next timestamps, an MD5
 * max-time string, status and valid flags, and update metadata. There is no logic beyond field
 * access. The two-argument constructor sets only dbid and propType and leaves every other field at
 * its default.
 */
package com.pelbevia.dip.beans;

import java.sql.Timestamp;

public class TDipProp {
	private String dbid;
	private String propName;
	private String propType;
	private String propDesc;
	private String nodeId;
	private String datasourceId;
	private String workMode;
	/**
	 * intervalTime and lifeTime are boxed Integers, so they may be null and unboxing them without
	 * a check can throw NullPointerException.
	 */
	private Integer intervalTime;
	private String scheduleWorkTime;
	/**
	 * lastTimestamp and nextTimestamp have no default here; unlike TDipPropTable.getLastTime,
	 * their getter returns null until a value is set.
	 */
	private Timestamp lastTimestamp;
	/**
	 * md5MaxTime is kept as a String beside the Timestamp fields and is not derived from them in
	 * this class.
	 */
	private String md5MaxTime;
	private Timestamp nextTimestamp;
	/**
	 * propStatus, validFlag, orderlyFlag and isZip are free-form Strings; nothing here restricts
	 * their values.
	 */
	private String propStatus;
	private String validFlag;
	private Integer lifeTime;
	private String remark;
	private String updateUser;
	private Timestamp updateTime;
	private String orderlyFlag;
	private String isZip;
	/**
	 * triggerFlag is a primitive int, so it reads 0 until set and can never be null, unlike the
	 * Integer fields above.
	 */
	private int triggerFlag;
	
	private String cdcServerParams;

	public TDipProp() {
		super();
	}

	/**
	 * Sets only dbid and propType; every other object field stays null and triggerFlag stays 0.
	 */
	public TDipProp(String dbid, String propType) {
		super();
		this.dbid = dbid;
		this.propType = propType;
	}

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getPropType() {
		return propType;
	}

	public void setPropType(String propType) {
		this.propType = propType;
	}

	public String getPropDesc() {
		return propDesc;
	}

	public void setPropDesc(String propDesc) {
		this.propDesc = propDesc;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}

	public String getWorkMode() {
		return workMode;
	}

	public void setWorkMode(String workMode) {
		this.workMode = workMode;
	}

	public Integer getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(Integer intervalTime) {
		this.intervalTime = intervalTime;
	}

	public String getScheduleWorkTime() {
		return scheduleWorkTime;
	}

	public void setScheduleWorkTime(String scheduleWorkTime) {
		this.scheduleWorkTime = scheduleWorkTime;
	}

	public Timestamp getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(Timestamp lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public Timestamp getNextTimestamp() {
		return nextTimestamp;
	}

	public void setNextTimestamp(Timestamp nextTimestamp) {
		this.nextTimestamp = nextTimestamp;
	}

	public String getPropStatus() {
		return propStatus;
	}

	public void setPropStatus(String propStatus) {
		this.propStatus = propStatus;
	}

	public String getValidFlag() {
		return validFlag;
	}

	public void setValidFlag(String validFlag) {
		this.validFlag = validFlag;
	}

	public Integer getLifeTime() {
		return lifeTime;
	}

	public void setLifeTime(Integer lifeTime) {
		this.lifeTime = lifeTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getOrderlyFlag() {
		return orderlyFlag;
	}

	public void setOrderlyFlag(String orderlyFlag) {
		this.orderlyFlag = orderlyFlag;
	}

	public String getIsZip() {
		return isZip;
	}

	public void setIsZip(String isZip) {
		this.isZip = isZip;
	}

	public int getTriggerFlag() {
		return triggerFlag;
	}

	public void setTriggerFlag(int triggerFlag) {
		this.triggerFlag = triggerFlag;
	}

	public String getMd5MaxTime() {
		return md5MaxTime;
	}

	public void setMd5MaxTime(String md5MaxTime) {
		this.md5MaxTime = md5MaxTime;
	}

	public String getCdcServerParams() {
		return cdcServerParams;
	}

	public void setCdcServerParams(String cdcServerParams) {
		this.cdcServerParams = cdcServerParams;
	}

}
