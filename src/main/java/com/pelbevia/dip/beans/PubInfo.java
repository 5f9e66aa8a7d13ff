/*
 * Holds, in one mutable object, the values that describe one publish entry: the table and source
 * ids and names, the lists of FieldChunk, PubTableCondi and SubInfo entries, and mode and
 * scheduling values. Every method is a plain getter or setter with no checks or conversions. A
 * field that is never set stays null, or 0 for the int fields, and the methods can be called in
 * any order. The class does not implement Serializable, so Java object serialization rejects it as
 * declared.
 */
package com.pelbevia.dip.beans;

import com.pelbevia.dip.pubsub.FieldChunk;
import com.pelbevia.dip.pubsub.PubTableCondi;

import java.sql.Timestamp;
import java.util.List;

public class PubInfo {

	private String tableId;
	private String pubId;
	private String resTableName;
	private String resSourceId;  //表的数据源id
	/**
	 * The three lists are stored and returned as the same List objects passed in, with no copy. A
	 * change a caller makes to a list after the setter call is therefore visible through the
	 * getter, and a null list stays null.
	 */
	private List<FieldChunk> pubFields;
	private List<PubTableCondi> pubCondi;
	private List<SubInfo> subInfos;
	/**
	 * pubMode, fetchSize, workeMode and triggerFlag are primitives, so an unset value reads as 0
	 * and cannot be told apart from an explicit 0.
	 */
	private int pubMode;
	private int fetchSize;
	/**
	 * intervalTime is a String here, while PubDbResource keeps its intervalTime as an int, so
	 * copying the value between the two needs a conversion in one direction or the other.
	 */
	private String intervalTime;
	private int workeMode; //工作模式 
	private String cornTime;  
	private String nodeId;
	private String userId;
	/**
	 * timeValue and nextTime are mutable java.sql.Timestamp objects shared by reference, so
	 * changing a returned instance also changes the value held here.
	 */
	private Timestamp timeValue;
	private String md5MaxTime; 
	private String 	relativePath;
	private String signKeyValue;
	private int triggerFlag;
	private Timestamp nextTime;
	private String cdcServerParams;
	private String mngNodeId;
	/**
	 * @return the tableId
	 */
	public String getTableId() {
		return tableId;
	}
	/**
	 * @param tableId the tableId to set
	 */
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}
	/**
	 * @return the pubId
	 */
	public String getPubId() {
		return pubId;
	}
	/**
	 * @param pubId the pubId to set
	 */
	public void setPubId(String pubId) {
		this.pubId = pubId;
	}
	/**
	 * @return the resTableName
	 */
	public String getResTableName() {
		return resTableName;
	}
	/**
	 * @param resTableName the resTableName to set
	 */
	public void setResTableName(String resTableName) {
		this.resTableName = resTableName;
	}
	/**
	 * @return the pubFields
	 */
	public List<FieldChunk> getPubFields() {
		return pubFields;
	}
	/**
	 * @param pubFields the pubFields to set
	 */
	public void setPubFields(List<FieldChunk> pubFields) {
		this.pubFields = pubFields;
	}
	/**
	 * @return the pubCondi
	 */
	public List<PubTableCondi> getPubCondi() {
		return pubCondi;
	}
	/**
	 * @param pubCondi the pubCondi to set
	 */
	public void setPubCondi(List<PubTableCondi> pubCondi) {
		this.pubCondi = pubCondi;
	}
	/**
	 * @return the subInfos
	 */
	public List<SubInfo> getSubInfos() {
		return subInfos;
	}
	/**
	 * @param subInfos the subInfos to set
	 */
	public void setSubInfos(List<SubInfo> subInfos) {
		this.subInfos = subInfos;
	}
	public String getResSourceId() {
		return resSourceId;
	}
	public void setResSourceId(String resSourceId) {
		this.resSourceId = resSourceId;
	}
	public int getPubMode() {
		return pubMode;
	}
	public void setPubMode(int pubMode) {
		this.pubMode = pubMode;
	}
	
	public int getFetchSize() {
		return fetchSize;
	}
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}
	public String getIntervalTime() {
		return intervalTime;
	}
	public void setIntervalTime(String intervalTime) {
		this.intervalTime = intervalTime;
	}
	public int getWorkeMode() {
		return workeMode;
	}
	public void setWorkeMode(int workeMode) {
		this.workeMode = workeMode;
	}
	public String getCornTime() {
		return cornTime;
	}
	public void setCornTime(String cornTime) {
		this.cornTime = cornTime;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public Timestamp getTimeValue() {
		return timeValue;
	}
	public void setTimeValue(Timestamp timeValue) {
		this.timeValue = timeValue;
	}
	public String getRelativePath() {
		return relativePath;
	}
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
	public String getSignKeyValue() {
		return signKeyValue;
	}
	public void setSignKeyValue(String signKeyValue) {
		this.signKeyValue = signKeyValue;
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

	public Timestamp getNextTime() {
		return nextTime;
	}
	public void setNextTime(Timestamp nextTime) {
		this.nextTime = nextTime;
	}
	public String getCdcServerParams() {
		return cdcServerParams;
	}
	public void setCdcServerParams(String cdcServerParams) {
		this.cdcServerParams = cdcServerParams;
	}
	public String getMngNodeId() {
		return mngNodeId;
	}
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
}
