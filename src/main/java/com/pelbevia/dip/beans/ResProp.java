/*
 * Holds the properties of one task and resource entry. An eleven-argument constructor fills the
 * common fields, and toObjectArray flattens a fixed subset of the fields into an Object array. The
 * other fields, including the TPropTable and TableCondition objects, are reached only through
 * their getters and setters. No accessor checks anything, so unset strings and objects are null
 * and unset ints are 0.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;

public class ResProp implements Serializable {
	/**
	 * Because serialVersionUID is fixed at 1, Java serialization does not detect changes to the
	 * field list. When older serialized data is read, any fields added since then take their
	 * defaults.
	 */
	private static final long serialVersionUID = 1L;
    /**
     *  dbid
     */
	private String dbid;
    /**
     * 任务ID
     */
	private String taskId;
    /**
     * 进程名称
     */
	private String processname;
    /**
     * 属性描述
     */
	private String propDesc;
    /**
     * 版本ID
     */
	private String releaseId;
    /**
     * 状态
     */
	private int status;

    /**
     * 工作模式
     */
	private int wokeType;
	
    /**
     * 更新用户
     */
	private String updateUser;
	
   	/**
   	 *  资源名称
   	 */
	private String resName;
	
   	/**
   	 * 目标名称
   	 */
	private String destName;
	
   	/**
   	 *  任务名称
   	 */
	private String taskName;
	
   	/**
   	 * 更新时间
   	 */
	private String updatetime;
	
   	/**
   	 * 蛇形命名法或驼峰命名法
   	 */
	private String lawAndSnake;
	
	private String parentId;
	private String selfType;
	private String defaultType;
	private int dataType;
	private int fetchOp;
	private String backPath;
	private String currentNodeId;
	
    /**
     * 存储操作
     */
	private String storeOp;
    /**
     * 表属性
     */
	private TPropTable propTable; 

    /**
     * 表条件
     */
	private TableCondition tcodition;
	
	
	//数据库发布
	private String  triggerMode;
	
	private int triggerFlag;
	
	//http发布
	 /**
     * 发布ssl
     */
	private int  isSsl;
	/**
	 * 压缩
	 */
	private int isZip;
	
	/**
	 * orderlyFlag and propType are set by neither constructor nor included in toObjectArray, so
	 * they move only through their own accessors.
	 */
	private int orderlyFlag;
	private int propType;
	private String cdcServerParams;
	
	
	/**
	 * Leaves every field at its default so that setters can fill the object.
	 */
	public ResProp(){}
	
	public int getFetchOp() {
		return fetchOp;
	}

	public void setFetchOp(int fetchOp) {
		this.fetchOp = fetchOp;
	}

	public String getBackPath() {
		return backPath;
	}

	public void setBackPath(String backPath) {
		this.backPath = backPath;
	}

	
	public String getDbid() {
		return dbid;
	}
	public void setDbid(String dbid) {
		this.dbid = dbid;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getProcessname() {
		return processname;
	}
	public void setProcessname(String processname) {
		this.processname = processname;
	}

	public String getPropDesc() {
		return propDesc;
	}
	public void setPropDesc(String propDesc) {
		this.propDesc = propDesc;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public int getWokeType() {
		return wokeType;
	}
	public void setWokeType(int wokeType) {
		this.wokeType = wokeType;
	}
	public String getUpdateUser() {
		return updateUser;
	}
	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}
	
	public String getResName() {
		return resName;
	}
	public void setResName(String resName) {
		this.resName = resName;
	}
	public String getDestName() {
		return destName;
	}
	public void setDestName(String destName) {
		this.destName = destName;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	
	/**
	 * updatetime is held as a String, not a Date, and the constructor and toObjectArray pass it
	 * through unchanged.
	 */
	public String getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
	
	
	
	
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	
	
	public String getReleaseId() {
		return releaseId;
	}
	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
	}
	public String getLawAndSnake() {
		return lawAndSnake;
	}
	public void setLawAndSnake(String lawAndSnake) {
		this.lawAndSnake = lawAndSnake;
	}
	/**
	 * The parameter order differs from both the field order and the assignment order: taskName is
	 * the tenth parameter and dataType the eleventh, both after status. Fields not passed here,
	 * such as releaseId, wokeType, parentId, fetchOp, propTable and cdcServerParams, keep their
	 * defaults.
	 */
	public ResProp(String dbid, String taskId, String processname,
			String propDesc, String resName,
			String destName, String updateUser,
			String updatetime, int status,String taskName,int dataType) {
		this.dbid = dbid;
		this.taskId = taskId;
		this.processname = processname;
		this.propDesc = propDesc;
		this.taskName = taskName;
		this.resName = resName;
		this.destName = destName;
		this.updateUser = updateUser;
		this.status = status;
		this.updatetime = updatetime;
		this.dataType = dataType;
	}
	
	/**
	 * Builds a 21-element array in a fixed order that does not follow field declaration order. For
	 * example, dbid is at index 0, status at 3, taskId at 6, dataType at 12 and triggerFlag at 20,
	 * and int fields are boxed to Integer. releaseId, wokeType, taskName, lawAndSnake,
	 * orderlyFlag, propType, cdcServerParams, propTable and tcodition are left out. Code that
	 * reads the array by position depends on this order, so inserting an element shifts every
	 * later index.
	 */
	public Object[] toObjectArray() {
		return new Object[] {
				dbid, processname, propDesc,
				status, updateUser, updatetime,
				taskId, resName, destName, parentId,
				selfType, defaultType, dataType, fetchOp,
				backPath, currentNodeId, storeOp,
				triggerMode, isSsl, isZip, triggerFlag
		};
	}
	public String getSelfType() {
		return selfType;
	}
	public void setSelfType(String selfType) {
		this.selfType = selfType;
	}
	public String getDefaultType() {
		return defaultType;
	}
	public void setDefaultType(String defaultType) {
		this.defaultType = defaultType;
	}
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public String getCurrentNodeId() {
		return currentNodeId;
	}
	public void setCurrentNodeId(String currentNodeId) {
		this.currentNodeId = currentNodeId;
	}
	public String getStoreOp() {
		return storeOp;
	}
	public void setStoreOp(String storeOp) {
		this.storeOp = storeOp;
	}
	public TPropTable getPropTable() {
		return propTable;
	}
	public void setPropTable(TPropTable propTable) {
		this.propTable = propTable;
	}
	public TableCondition getTcodition() {
		return tcodition;
	}
	public void setTcodition(TableCondition tcodition) {
		this.tcodition = tcodition;
	}
	public String getTriggerMode() {
		return triggerMode;
	}
	public void setTriggerMode(String triggerMode) {
		this.triggerMode = triggerMode;
	}
	/**
	 * isSsl and isZip are plain ints with no range check and read 0 until set.
	 */
	public int getIsSsl() {
		return isSsl;
	}
	public int getIsZip() {
		return isZip;
	}
	public void setIsSsl(int isSsl) {
		this.isSsl = isSsl;
	}
	public void setIsZip(int isZip) {
		this.isZip = isZip;
	}
	public int getOrderlyFlag() {
		return orderlyFlag;
	}
	public void setOrderlyFlag(int orderlyFlag) {
		this.orderlyFlag = orderlyFlag;
	}
	public int getPropType() {
		return propType;
	}


	public void setPropType(int propType) {
		this.propType = propType;
	}
	
	public int getTriggerFlag() {
		return triggerFlag;
	}
	public void setTriggerFlag(int triggerFlag) {
		this.triggerFlag = triggerFlag;
	}
	public String getCdcServerParams() {
		return cdcServerParams;
	}
	public void setCdcServerParams(String cdcServerParams) {
		this.cdcServerParams = cdcServerParams;
	}
	
	
	
}
