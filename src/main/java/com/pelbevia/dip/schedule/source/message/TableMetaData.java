/*
 * Serializable holder for a table name, the user, area, property and pc ids tied to it, and a
 * package count. It has only getters and setters and no checks.
 */
package com.pelbevia.dip.schedule.source.message;

import java.io.Serializable;

public class TableMetaData implements Serializable{

	private static final long serialVersionUID = -3121496352152483593L;
	private String tableName;
	private String userId;
	private String arearId;
	private String propId;
	private String pcId;
	/**
	 * Stays 0 until setPackageNum is called, and any int is accepted, negatives included.
	 */
	private int packageNum;
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getArearId() {
		return arearId;
	}

	public void setArearId(String arearId) {
		this.arearId = arearId;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public String getPcId() {
		return pcId;
	}

	public void setPcId(String pcId) {
		this.pcId = pcId;
	}

	public int getPackageNum() {
		return packageNum;
	}

	public void setPackageNum(int packageNum) {
		this.packageNum = packageNum;
	}
	
}
