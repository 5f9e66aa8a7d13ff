/*
 * Holds the transfer state of one table within a property. It records the table and key columns, a
 * timestamp column with a last and next time window, sign values with their next value, a
 * destination, progress counters, fetch size, exchange type, and source and destination paths. The
 * only logic is in getLastTime, which lazily stores a default timestamp when none has been set.
 * All other members are plain field access.
 */
package com.pelbevia.dip.beans;

import com.pelbevia.dip.util.DateUtil;

import java.sql.Timestamp;

public class TDipPropTable {
	private String dbid;
	private String propId;
	private String tableName;
	/**
	 * pkColNames and pkColTypes are each a single String; this class does not split or check them
	 * against each other.
	 */
	private String pkColNames;
	private String pkColTypes;
	private String timestampColName;
	/**
	 * lastTime may be null internally but never through its getter, which fills in a default.
	 */
	private Timestamp lastTime;
	private String md5MaxTime;
	/**
	 * nextTime has no default, so getNextTime returns null until it is set.
	 */
	private Timestamp nextTime;
	private String signName;
	private String signValue;
	/**
	 * signNextValue sits beside signValue so a next value can be kept without overwriting the
	 * current one.
	 */
	private String signNextValue;
	private String destName;
	private String fileSign;
	private String causeString;
	private String colsString;
	private String taskId;
	private String propType;
	/**
	 * current, totalcount, fetchSize and exchangeType are primitive ints that read 0 until set;
	 * nothing here checks that current stays within totalcount.
	 */
	private int current;
	private int totalcount;
	private int fetchSize;
	private int exchangeType;
	private String propName;
	private String resPath;
	private String destPath;

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getPkColNames() {
		return pkColNames;
	}

	public void setPkColNames(String pkColNames) {
		this.pkColNames = pkColNames;
	}
	
	public String getPkColTypes() {
		return pkColTypes;
	}

	public void setPkColTypes(String pkColTypes) {
		this.pkColTypes = pkColTypes;
	}

	public String getTimestampColName() {
		return timestampColName;
	}

	public void setTimestampColName(String timestampColName) {
		this.timestampColName = timestampColName;
	}

	/**
	 * The getter has a side effect: on the first call with no value it stores
	 * DateUtil.getDefaultTimestamp() in the field. Later calls return that same stored object.
	 * Callers therefore cannot use this getter to detect an unset time, and a later
	 * setLastTime(null) simply re-arms the default.
	 */
	public Timestamp getLastTime() {
		if (this.lastTime == null) {
			this.lastTime = DateUtil.getDefaultTimestamp();
		}
		return lastTime;
	}

	public void setLastTime(Timestamp lastTime) {
		this.lastTime = lastTime;
	}

	public Timestamp getNextTime() {
		return nextTime;
	}

	public void setNextTime(Timestamp nextTime) {
		this.nextTime = nextTime;
	}

	public String getSignName() {
		return signName;
	}

	public void setSignName(String signName) {
		this.signName = signName;
	}

	public String getSignValue() {
		return signValue;
	}

	public void setSignValue(String signValue) {
		this.signValue = signValue;
	}

	public String getSignNextValue() {
		return signNextValue;
	}

	public void setSignNextValue(String signNextValue) {
		this.signNextValue = signNextValue;
	}

	public String getDestName() {
		return destName;
	}

	public void setDestName(String destName) {
		this.destName = destName;
	}

	public String getFileSign() {
		return fileSign;
	}

	public void setFileSign(String fileSign) {
		this.fileSign = fileSign;
	}

	public String getCauseString() {
		return causeString;
	}

	public void setCauseString(String causeString) {
		this.causeString = causeString;
	}

	public String getColsString() {
		return colsString;
	}

	public void setColsString(String colsString) {
		this.colsString = colsString;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getPropType() {
		return propType;
	}

	public void setPropType(String propType) {
		this.propType = propType;
	}

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(int totalcount) {
		this.totalcount = totalcount;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public int getExchangeType() {
		return exchangeType;
	}

	public void setExchangeType(int exchangeType) {
		this.exchangeType = exchangeType;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public String getMd5MaxTime() {
		return md5MaxTime;
	}

	public void setMd5MaxTime(String md5MaxTime) {
		this.md5MaxTime = md5MaxTime;
	}
	
}
