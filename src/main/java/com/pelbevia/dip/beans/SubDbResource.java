/*
 * Describes one database table bound to a subscription resource: the data source, schema and table
 * name, insert, multi-table and clear-data flags, canvas info and update audit fields. It holds
 * both a Datasource object and a separate datasourceId string, and a SubResource object, all set
 * only through setters.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

public class SubDbResource implements Serializable {
	/**
	 * The explicit id keeps serialized forms compatible across builds as long as fields still
	 * match; serialization also needs the Datasource and SubResource instances it holds to be
	 * serializable.
	 */
	private static final long serialVersionUID = -2724075891745468082L;
	
	private String subResourceId;
	
	/**
	 * Independent of datasourceId: setting either one does not update the other, so code that
	 * reads one must make sure the matching one was set.
	 */
	private Datasource datasource;
	private SubResource subResource;
	private String schemaName;
	private String tableName;
	/**
	 * The int flags here (insertFlag, recordState, isMultiTable, clearDataFlag) default to 0, so 0
	 * also stands for "never set".
	 */
	private int insertFlag;
	private String updateUser;
	/**
	 * A java.util.Date kept by reference; the setter does not copy it, so later changes to the
	 * caller's object show through this bean.
	 */
	private Date updateTime;
	private int recordState;
	private String remark;
	private int isMultiTable;
	private String canvasInfo;
	/**
	 * 配置为是否清空DB数据
	 */
	private int clearDataFlag;
	
	/**
	 * A plain id string kept apart from the datasource object above; it is not derived from it.
	 */
	private String datasourceId;
	public String getSubResourceId() {
		return subResourceId;
	}
	
	public void setSubResourceId(String subResourceId) {
		this.subResourceId = subResourceId;
	}
	public Datasource getDatasource() {
		return datasource;
	}
	public void setDatasource(Datasource datasource) {
		this.datasource = datasource;
	}
	public SubResource getSubResource() {
		return subResource;
	}
	public void setSubResource(SubResource subResource) {
		this.subResource = subResource;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public int getInsertFlag() {
		return insertFlag;
	}
	public void setInsertFlag(int insertFlag) {
		this.insertFlag = insertFlag;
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

	public String getCanvasInfo() {
		return canvasInfo;
	}

	public void setCanvasInfo(String canvasInfo) {
		this.canvasInfo = canvasInfo;
	}

	public int getIsMultiTable() {
		return isMultiTable;
	}

	public void setIsMultiTable(int isMultiTable) {
		this.isMultiTable = isMultiTable;
	}

	public int getClearDataFlag() {
		return clearDataFlag;
	}

	public void setClearDataFlag(int clearDataFlag) {
		this.clearDataFlag = clearDataFlag;
	}

	public String getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}
	
}
