package com.pelbevia.dip.beans;

import java.sql.Timestamp;
import java.util.List;

public class TPropTable {
	private String dbid;
	private String propId;
	private String tableName;
	private String pkname;
	private String timestampName;
	private Timestamp lastTime;
	private Timestamp nextTime;
	private String signName;
	private String signValue;
	private String fileSign;
	private String pktype;
	/**
	 * cause, cols and destCols are not initialized, so their getters return null until set.
	 */
	private List<Cause> cause;
	private List<CloumnRelease> cols;
	private List<String> destCols;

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

	public String getPkname() {
		return pkname;
	}

	public void setPkname(String pkname) {
		this.pkname = pkname;
	}

	public String getTimestampName() {
		return timestampName;
	}

	public void setTimestampName(String timestampName) {
		this.timestampName = timestampName;
	}

	public Timestamp getLastTime() {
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

	public String getFileSign() {
		return fileSign;
	}

	public void setFileSign(String fileSign) {
		this.fileSign = fileSign;
	}

	public String getPktype() {
		return pktype;
	}

	public void setPktype(String pktype) {
		this.pktype = pktype;
	}

	public List<Cause> getCause() {
		return cause;
	}

	public void setCause(List<Cause> cause) {
		this.cause = cause;
	}

	public List<CloumnRelease> getCols() {
		return cols;
	}

	public void setCols(List<CloumnRelease> cols) {
		this.cols = cols;
	}

	public List<String> getDestCols() {
		return destCols;
	}

	public void setDestCols(List<String> destCols) {
		this.destCols = destCols;
	}

	/**
	 * Returns eight values in this exact order: dbid, propId, tableName, pkname, pktype,
	 * timestampName, signName, fileSign. Note that pktype comes before timestampName, unlike the
	 * declaration order, so any consumer binding these by position must follow this order.
	 */
	public Object[] toObjectArray() {
		return new Object[] { this.dbid, this.propId, this.tableName,
				this.pkname, this.pktype, this.timestampName, this.signName,
				this.fileSign };
	}

	/**
	 * Returns the same eight values followed by dbid again as a ninth element, so a consumer must
	 * expect nine positional values, with dbid both first and last.
	 */
	public Object[] toUpdateObjectArray() {
		return new Object[] { this.dbid, this.propId, this.tableName,
				this.pkname, this.pktype, this.timestampName, this.signName,
				this.fileSign, this.dbid };
	}

}
