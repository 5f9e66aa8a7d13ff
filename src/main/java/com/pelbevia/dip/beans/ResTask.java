/*
 * Holds the settings of one data-transfer task as a plain bean: task identity, source and target
 * nodes and data sources, transfer mode and schedule strings, enable state and audit fields. The
 * two constructors fill different subsets of fields, and the setters fill the rest. toFields gives
 * a fixed list of field names whose first eleven entries follow the parameter order of the second
 * constructor.
 */
package com.pelbevia.dip.beans;

public class ResTask{

	//任务Id
	private String taskId;
	//任务名称
	private String taskName;
	//传送方式
	private int transportMode;
	//数据类型
	private int dataType;
	//工作方式
	private int workType = -1;
	//永久传送模式
	private String forverTime;
	//定时传送时间
	private String cornTime;
	//目的节点ID
	private String destNodeId;
	//源端节点Id
	private String resNodeId;
	//描述
	private String discript;
	//源数据库
	private String resDatasource;
	//目标数据库
	private String destDatasource;
	//更新时间
	private String updateTime;
	//创建人
	private String creator;
	//启用或停用
	private int enable;
	/**
	*是否增量
	*/
	private int increat;
	/**
	 * 访问策略类型
	 */
	private int exchangeType;
	/**
	 * 转发节点id
	 */
	private String transferNodeId;
	/**
	 * 源端节点ID节点名称
	 */
	private String resNodeName;
	
	/**
	 * Starts as "B" for every new instance, and no constructor changes it, so it stays "B" unless
	 * setPropType is called; it is the last name in toFields.
	 */
	private String propType = "B";
	
	/**
	 * Set only by the first constructor or setFetchSize; otherwise it stays 0.
	 */
	private int fetchSize;
	
	/** 域Id */
	private String domainId;
	
	private int taskType;
	
	/**
	 * Not in toFields and not set by either constructor, so it stays null until setRoutePath is
	 * called.
	 */
	private String routePath;
	
	//字段名列表
	public String toFields(){
		
		// The string is a constant and does not read any field values, so renaming or adding a
		// field does not change it; it must be edited by hand. It lists 15 names, and destNodeId,
		// destDatasource, increat, transferNodeId, resNodeName, fetchSize, domainId, taskType and
		// routePath are not among them.
		return "taskId,taskName,transportMode,dataType,forverTime,cornTime,discript,workType,enable," +
				"updateTime,creator,resDatasource,resNodeId,exchangeType,propType";
	}

	/**
	 * Leaves workType at its initial -1 and propType at "B"; the other ints are 0 and the other
	 * references are null.
	 */
	public ResTask(){}
	
	/**
	 * Sets 11 fields, including resNodeName but not resNodeId, so getResNodeId returns null
	 * afterwards. transportMode, forverTime and cornTime keep their defaults (0, null, null), and
	 * the workType argument replaces the initial -1.
	 */
	public ResTask(String taskId,String taskName,String resNodeName,String discript,int enable,String creator,String updateTime,int dataType,int workType,int exchangeType,int fetchSize){
		
		this.taskId = taskId;
		this.taskName = taskName;
		this.discript = discript;
		this.enable = enable;
		this.updateTime = updateTime;
		this.creator = creator;
		this.resNodeName = resNodeName;
		this.dataType = dataType;
		this.workType = workType;
		this.exchangeType = exchangeType;
		this.fetchSize = fetchSize;
	}
	
	
	/**
	 * The parameter order is the same as the first eleven names in toFields, from taskId to
	 * creator. Neither node ids, data sources, fetchSize nor exchangeType are set here, so they
	 * keep 0 or null.
	 */
	public ResTask(String taskId,String taskName,int transportMode,int dataType,String forverTime,String cornTime,
			String discript,int workType,int enable,String updateTime,String creator){
		
		this.taskId = taskId;
		this.taskName = taskName;
		this.transportMode = transportMode;
		this.dataType = dataType;
		this.forverTime = forverTime;
		this.cornTime = cornTime;
		this.discript = discript;
		this.workType = workType;
		this.enable = enable;
		this.updateTime = updateTime;
		this.creator = creator;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public int getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(int transportMode) {
		this.transportMode = transportMode;
	}

	public int getWorkType() {
		return workType;
	}

	public void setWorkType(int workType) {
		this.workType = workType;
	}

	public String getForverTime() {
		return forverTime;
	}

	public void setForverTime(String forverTime) {
		this.forverTime = forverTime;
	}

	public String getCornTime() {
		return cornTime;
	}

	public void setCornTime(String cornTime) {
		this.cornTime = cornTime;
	}

	public String getDiscript() {
		return discript;
	}

	public void setDiscript(String discript) {
		this.discript = discript;
	}

	public String getDestNodeId() {
		return destNodeId;
	}

	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}

	public String getResNodeId() {
		return resNodeId;
	}

	public void setResNodeId(String resNodeId) {
		this.resNodeId = resNodeId;
	}

	public String getResDatasource() {
		return resDatasource;
	}

	public void setResDatasource(String resDatasource) {
		this.resDatasource = resDatasource;
	}

	public String getDestDatasource() {
		return destDatasource;
	}

	public void setDestDatasource(String destDatasource) {
		this.destDatasource = destDatasource;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public int getIncreat() {
		return increat;
	}
	
	public void setIncreat(int increat) {
		this.increat = increat;
	}

	public String getTransferNodeId() {
		return transferNodeId;
	}
	
	public void setTransferNodeId(String transferNodeId) {
		this.transferNodeId = transferNodeId;
	}

	public String getResNodeName() {
		return resNodeName;
	}

	public void setResNodeName(String resNodeName) {
		this.resNodeName = resNodeName;
	}

	public int getExchangeType() {
		return exchangeType;
	}

	public void setExchangeType(int exchangeType) {
		this.exchangeType = exchangeType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getPropType() {
		return propType;
	}

	public void setPropType(String propType) {
		this.propType = propType;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public String getRoutePath() {
		return routePath;
	}

	public void setRoutePath(String routePath) {
		this.routePath = routePath;
	}
	
}
