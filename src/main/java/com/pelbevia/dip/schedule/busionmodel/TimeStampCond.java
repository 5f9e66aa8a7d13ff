/*
 * Holds one prop's incremental extraction state: table name, filter clause, last and next times,
 * MD5 value of the max time, column fields and types. The constructor takes a snapshot from a
 * BaseExtractComponent. For PubTimestampSource models the last time comes from the publish info
 * rather than the model. After that, callers update the state through setters and the counter.
 */
package com.pelbevia.dip.schedule.busionmodel;

import com.pelbevia.dip.pubsub.source.PubTimestampSource;
import com.pelbevia.dip.util.DateUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class TimeStampCond {
	private String tableName;
	private String tcause;
	private Timestamp lastTime;
	private String md5MaxTime;
	private Timestamp nextTime;
	private Timestamp beforeMaxTime;
	private String timeStampName;
	private String[] colFields;
	/**
	 * Counts calls to addMaxCount; it is never reset.
	 */
	private int maxTimeCount = 0;
	private Object tmpMaxTime;
	/**
	 * The constructor replaces this initial map with the model's own map.
	 */
	private Map<String,String> colType = new HashMap<String,String>();
	public TimeStampCond(BaseExtractComponent model){
		this.tableName = model.getTableName();
		// The filter clause is built with the table alias "t".
		this.tcause = model.buildTableCause("t");
		if(model instanceof PubTimestampSource){
			PubTimestampSource  pm  =  (PubTimestampSource) model  ;
			lastTime = pm.getPubInfo().getTimeValue();
		}else{
			lastTime = model.getLastTime();
		}
		nextTime = model.getNextTime();
		timeStampName = model.getTimestampName();
		colFields = model.getFeilds();
		colType = model.getColType();
		md5MaxTime = model.getMd5MaxTime() ;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getTcause() {
		return tcause;
	}
	public void setTcause(String tcause) {
		this.tcause = tcause;
	}
	public Timestamp getLastTime() {
		// A missing last time falls back to DateUtil's default timestamp, so callers never receive
		// null here.
		if(lastTime == null){
			return DateUtil.getDefaultTimestamp();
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
	public String getTimeStampName() {
		return timeStampName;
	}
	public void setTimeStampName(String timeStampName) {
		this.timeStampName = timeStampName;
	}
	public String[] getColFields() {
		return colFields;
	}
	public void setColFields(String[] colFields) {
		this.colFields = colFields;
	}
	/**
	 * True when the timestamp column name appears anywhere in the filter text, as a plain
	 * substring match.
	 */
	public boolean hasHead(){
		if(tcause.indexOf(timeStampName) != -1){
			return true;
		}
		return false;
	}
	public void addMaxCount(){
		maxTimeCount++;
	}
	public int getMaxCount(){
		return maxTimeCount;
	}
	public Map<String, String> getColType() {
		return colType;
	}
	public void setColType(Map<String, String> colType) {
		this.colType = colType;
	}
	public String getMd5MaxTime() {
		return md5MaxTime;
	}
	public void setMd5MaxTime(String md5MaxTime) {
		this.md5MaxTime = md5MaxTime;
	}
	public Timestamp getBeforeMaxTime() {
		return beforeMaxTime;
	}
	public void setBeforeMaxTime(Timestamp beforeMaxTime) {
		this.beforeMaxTime = beforeMaxTime;
	}
	public Object getTmpMaxTime() {
		return tmpMaxTime;
	}
	public void setTmpMaxTime(Object tmpMaxTime) {
		this.tmpMaxTime = tmpMaxTime;
	}
	
}
