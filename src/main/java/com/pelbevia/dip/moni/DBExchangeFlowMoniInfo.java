/*
 * Holds one serializable monitoring record for a table exchange flow: where the rows come from
 * (node, datasource, table), where they go (destination node, datasource, table), and per-stage
 * row counts and end times for select, send, receive and split, plus insert, update and delete
 * counts. The class does no computation. Every field is set and read only through its own getter
 * and setter, or through the three-argument constructor. Callers own all consistency between
 * fields.
 */
package com.pelbevia.dip.moni;

import java.io.Serializable;

public class DBExchangeFlowMoniInfo implements Serializable {

	/**
	 * Java serialization compares this fixed value when reading a stream, so added fields still
	 * deserialize from older streams, with default values.
	 */
	private static final long serialVersionUID = 1L;

	private String dbId;
	
	private String nodeId;
	
	/**
	 * The value is stored exactly as given; changing nodeId, datasourceId or tableName later does
	 * not update it, so callers must keep it in step with them.
	 */
	private String propId; //nodeId+datasourceId+tableName
	
	private String datasourceId; 
	
	private String tableName;
	
	/**
	 * Set by the three-argument constructor alongside propId and subId; it starts at 0 when the
	 * no-argument constructor is used.
	 */
	private long queryBatchTime;
	
	private String destNodeId;
	
	private String destDatasourceId;
	
	private String destTableName;
	
	/**
	 * selectNum and selectNum1 are separate fields with separate accessors; nothing here copies or
	 * sums one into the other, and the same holds for the send, rcv, insert, update and delete
	 * pairs below.
	 */
	private int selectNum;
	/** 选择条数 */
	private int selectNum1;
	
	/**
	 * Like the other long time fields, this is stored as given; no unit or clock is applied here.
	 */
	private long selectUseTime;
	
	private long selectEndTime;
	
	private int sendNum;
	/** 发送条数 */
	private int sendNum1;
		
	private long sendEndTime;
	
	private int rcvNum;
	/** 接收条数 */
	private int rcvNum1;
	
	private long rcvEndTime;
	
	private int insertNum;
	/** 插入条数 */
	private int insertNum1;
	
	private int updateNum;
	/** 更新条数 */
	private int updateNum1;
	
	private int deleteNum;
	/** 删除条数 */
	private int deleteNum1;
	
	private long splitEndTime;
	
	/**
	 * The id is stored as passed in; no part of it is generated or checked here.
	 */
	private String subId; // queryBatchTime+nodeId+datasourceId+tableName + 随机不重复生成
	
	/**
	 * Stored as a plain int with no range check, so values other than 0 and 1 are kept unchanged.
	 */
	private int type;//0：出口状态信息，1：入口状态信息
	/** 分片id */
	private String areaId;
	
	/**数据视图节点编码*/
	private String mngNodeId;
	
	
	/**
	 * With this constructor, all String fields start null and all counts and times start at 0
	 * until set.
	 */
	public DBExchangeFlowMoniInfo(){}
	
	/**
	 * Only these three fields are set; the rest keep their defaults until their setters are
	 * called.
	 */
	public DBExchangeFlowMoniInfo(String propId, long queryBatchTime, String subId) {
		this.propId = propId;
		this.queryBatchTime =queryBatchTime;
		this.subId=subId;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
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
	
	public String getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}


	public long getQueryBatchTime() {
		return queryBatchTime;
	}

	public void setQueryBatchTime(long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}

	public String getDestNodeId() {
		return destNodeId;
	}

	public void setDestNodeId(String destNodeId) {
		this.destNodeId = destNodeId;
	}

	public String getDestDatasourceId() {
		return destDatasourceId;
	}

	public void setDestDatasourceId(String destDatasourceId) {
		this.destDatasourceId = destDatasourceId;
	}

	public String getDestTableName() {
		return destTableName;
	}

	public void setDestTableName(String destTableName) {
		this.destTableName = destTableName;
	}
	

	public int getSelectNum() {
		return selectNum;
	}

	public void setSelectNum(int selectNum) {
		this.selectNum = selectNum;
	}

	public long getSelectUseTime() {
		return selectUseTime;
	}

	public void setSelectUseTime(long selectUseTime) {
		this.selectUseTime = selectUseTime;
	}

	public long getSelectEndTime() {
		return selectEndTime;
	}

	public void setSelectEndTime(long selectEndTime) {
		this.selectEndTime = selectEndTime;
	}

	public int getSendNum() {
		return sendNum;
	}

	public void setSendNum(int sendNum) {
		this.sendNum = sendNum;
	}

	public long getSendEndTime() {
		return sendEndTime;
	}

	public void setSendEndTime(long sendEndTime) {
		this.sendEndTime = sendEndTime;
	}

	public int getRcvNum() {
		return rcvNum;
	}

	public void setRcvNum(int rcvNum) {
		this.rcvNum = rcvNum;
	}

	public long getRcvEndTime() {
		return rcvEndTime;
	}

	public void setRcvEndTime(long rcvEndTime) {
		this.rcvEndTime = rcvEndTime;
	}

	public int getInsertNum() {
		return insertNum;
	}

	public void setInsertNum(int insertNum) {
		this.insertNum = insertNum;
	}

	public int getUpdateNum() {
		return updateNum;
	}

	public void setUpdateNum(int updateNum) {
		this.updateNum = updateNum;
	}

	public int getDeleteNum() {
		return deleteNum;
	}

	public void setDeleteNum(int deleteNum) {
		this.deleteNum = deleteNum;
	}

	public long getSplitEndTime() {
		return splitEndTime;
	}

	public void setSplitEndTime(long splitEndTime) {
		this.splitEndTime = splitEndTime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public int getSelectNum1() {
		return selectNum1;
	}

	public void setSelectNum1(int selectNum1) {
		this.selectNum1 = selectNum1;
	}

	public int getSendNum1() {
		return sendNum1;
	}

	public void setSendNum1(int sendNum1) {
		this.sendNum1 = sendNum1;
	}

	public int getRcvNum1() {
		return rcvNum1;
	}

	public void setRcvNum1(int rcvNum1) {
		this.rcvNum1 = rcvNum1;
	}

	public int getInsertNum1() {
		return insertNum1;
	}

	public void setInsertNum1(int insertNum1) {
		this.insertNum1 = insertNum1;
	}

	public int getUpdateNum1() {
		return updateNum1;
	}

	public void setUpdateNum1(int updateNum1) {
		this.updateNum1 = updateNum1;
	}

	public int getDeleteNum1() {
		return deleteNum1;
	}

	public void setDeleteNum1(int deleteNum1) {
		this.deleteNum1 = deleteNum1;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}
	
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

	

}
