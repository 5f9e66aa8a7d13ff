package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable bean. Every non-transient field is written with it, so a Datasource or PubResource
 * set here must itself be serializable, or writing the object throws NotSerializableException.
 */
public class PubDbResource implements Serializable {
	
	/**
	 * Fixed so that earlier serialized instances still read back after compatible field changes.
	 * Changing it makes those streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 8566777364444132177L;



	private String pubResourceId;
	
	
	/**
	 * Kept apart from datasourceId below. Neither setter touches the other field, so the object
	 * and the id can disagree.
	 */
	private Datasource datasource;
	
	
	/**
	 * Held as a whole object, while pubResourceId is a separate string. This bean never keeps the
	 * two in step.
	 */
	private PubResource pubResource;
	
	
	/**
	 * This and the other int fields read 0 when never set, so 0 cannot be told apart from an unset
	 * value.
	 */
	private int pubMode;
	
	
	private String schemaName;
	
	
	private String tableName;
	
	
	private int batchdoSize;
	
	
	private int batchCount;
	
	
	private int intervalTime;
	
	
	private String updateUser;
	
	
	/**
	 * The getter returns this same Date object, so changing the result also changes the bean.
	 */
	private Date updateTime;
	
	
	private int recordState;
	
	
	private String remark;
	private int workMode;
	private String scheduleWorkTime;
	private int isMultiTable;
	private String canvasInfo;
	private String triggerAllParam;
	/**
	 * Set only through its own setter. It is not derived from the datasource field above.
	 */
	private String datasourceId;
	private String timeStamp;
	private String signKeyValue;
		
	/**
	 * @return the pubResourceId
	 */
	public String getPubResourceId() {
		return pubResourceId;
	}
	/**
	 * @param pubResourceId the pubResourceId to set
	 */
	public void setPubResourceId(String pubResourceId) {
		this.pubResourceId = pubResourceId;
	}
	/**
	 * @return the datasource
	 */
	public Datasource getDatasource() {
		return datasource;
	}
	/**
	 * @param datasource the datasource to set
	 */
	public void setDatasource(Datasource datasource) {
		this.datasource = datasource;
	}
	/**
	 * @return the pubResource
	 */
	public PubResource getPubResource() {
		return pubResource;
	}
	/**
	 * @param pubResource the pubResource to set
	 */
	public void setPubResource(PubResource pubResource) {
		this.pubResource = pubResource;
	}
	/**
	 * @return the pubMode
	 */
	public int getPubMode() {
		return pubMode;
	}
	/**
	 * @param pubMode the pubMode to set
	 */
	public void setPubMode(int pubMode) {
		this.pubMode = pubMode;
	}
	/**
	 * @return the schemaName
	 */
	public String getSchemaName() {
		return schemaName;
	}
	/**
	 * @param schemaName the schemaName to set
	 */
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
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
	 * @return the batchdoSize
	 */
	public int getBatchdoSize() {
		return batchdoSize;
	}
	/**
	 * @param batchdoSize the batchdoSize to set
	 */
	public void setBatchdoSize(int batchdoSize) {
		this.batchdoSize = batchdoSize;
	}
	/**
	 * @return the batchCount
	 */
	public int getBatchCount() {
		return batchCount;
	}
	/**
	 * @param batchCount the batchCount to set
	 */
	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}
	/**
	 * @return the intervalTime
	 */
	public int getIntervalTime() {
		return intervalTime;
	}
	/**
	 * @param intervalTime the intervalTime to set
	 */
	public void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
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
	 * @return the workMode
	 */
	public int getWorkMode() {
		return workMode;
	}
	/**
	 * @param workMode the workMode to set
	 */
	public void setWorkMode(int workMode) {
		this.workMode = workMode;
	}
	/**
	 * @return the scheduleWorkTime
	 */
	public String getScheduleWorkTime() {
		return scheduleWorkTime;
	}
	/**
	 * @param scheduleWorkTime the scheduleWorkTime to set
	 */
	public void setScheduleWorkTime(String scheduleWorkTime) {
		this.scheduleWorkTime = scheduleWorkTime;
	}
	public int getIsMultiTable() {
		return isMultiTable;
	}
	public void setIsMultiTable(int isMultiTable) {
		this.isMultiTable = isMultiTable;
	}
	public String getCanvasInfo() {
		return canvasInfo;
	}
	public void setCanvasInfo(String canvasInfo) {
		this.canvasInfo = canvasInfo;
	}
	public String getTriggerAllParam() {
		return triggerAllParam;
	}
	public void setTriggerAllParam(String triggerAllParam) {
		this.triggerAllParam = triggerAllParam;
	}
	public String getDatasourceId() {
		return datasourceId;
	}
	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getSignKeyValue() {
		return signKeyValue;
	}
	public void setSignKeyValue(String signKeyValue) {
		this.signKeyValue = signKeyValue;
	}
}
