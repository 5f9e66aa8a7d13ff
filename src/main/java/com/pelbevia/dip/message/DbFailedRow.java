/*
 * Serializable record of one row that failed, tagged with its message, property, subscription,
 * primary-key info, state, table and query batch time. The constructor alone gives it a random
 * UUID id and the current time, which the setters can still overwrite.
 */
package com.pelbevia.dip.message;

import com.pelbevia.dip.schedule.source.message.RowMetaData;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.UUID;

public class DbFailedRow implements Serializable {
	private static final long serialVersionUID = 431467991230170839L;
	private String id;
	private Long msgId;
	private String propId;
	private String subId;
	private String pkInfo;
	private Integer state;
	/**
	 * Java serialization of this object only succeeds if the RowMetaData held here is itself
	 * serializable.
	 */
	private RowMetaData data;
	private Timestamp updateTime;
	private Long queryBatchTime;
	private String tableName;
	
	/**
	 * Two rows built from the same arguments still get different ids, and each gets its own
	 * creation time.
	 */
	public DbFailedRow(Long msgId, String propId, String subId, String pkInfo,
			Integer state, RowMetaData data, Long queryBatchTime, String tableName) {
		super();
		this.id = UUID.randomUUID().toString();
		this.msgId = msgId;
		this.propId = propId;
		this.subId = subId;
		this.pkInfo = pkInfo;
		this.state = state;
		this.data = data;
		// Takes the current system time in milliseconds when the object is built.
		this.updateTime = new Timestamp(Calendar.getInstance().getTimeInMillis());
		this.queryBatchTime = queryBatchTime;
		this.tableName = tableName;
	}

	public String getId() {
		return id;
	}
	public Long getMsgId() {
		return msgId;
	}
	public String getPropId() {
		return propId;
	}
	public String getSubId() {
		return subId;
	}
	public String getPkInfo() {
		return pkInfo;
	}
	public Integer getState() {
		return state;
	}
	public RowMetaData getData() {
		return data;
	}
	public Timestamp getUpdateTime() {
		return updateTime;
	}
	
	public Long getQueryBatchTime() {
		return queryBatchTime;
	}
	
	public String getTableName() {
		return tableName;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}
	public void setPropId(String propId) {
		this.propId = propId;
	}
	public void setSubId(String subId) {
		this.subId = subId;
	}
	public void setPkInfo(String pkInfo) {
		this.pkInfo = pkInfo;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public void setData(RowMetaData data) {
		this.data = data;
	}
	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
	public void setQueryBatchTime(Long queryBatchTime) {
		this.queryBatchTime = queryBatchTime;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
}
