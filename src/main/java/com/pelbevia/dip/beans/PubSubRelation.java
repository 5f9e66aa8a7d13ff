/*
 * Plain holder that links a pubResourceId to a subResourceId, with an exchange path, a sync state
 * and record metadata. All of its members are unchecked getters and setters.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * 表映射资源表的实体类
 */
public class PubSubRelation implements Serializable {

	/**
	 * With a fixed value, serialized instances can still be read after compatible changes to the
	 * class. Changing the value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 8538791338438044158L;

    /**
     * id
     */
	private String id;

    /**
     * 交换路径
     */
	private String exchangePath;

    /**
     * 同步状态
     */
	private int synState;

	/**
	 * 更新用户
	 */
	private String updateUser;

    /**
     * 更新时间
     */
	private Date updateTime;

    /**
     * 记录状态
     */
	private int recordState;

    /**
     * 发布资源ID
     */
	private String pubResourceId;

    /**
     * 订阅资源ID
     */
	private String subResourceId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExchangePath() {
		return exchangePath;
	}

	public void setExchangePath(String exchangePath) {
		this.exchangePath = exchangePath;
	}

	/**
	 * synState and recordState are ints, so they read as 0 until set.
	 */
	public int getSynState() {
		return synState;
	}

	public void setSynState(int synState) {
		this.synState = synState;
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

	/**
	 * Both resources are referenced only by id strings, not objects, so nothing here checks that
	 * either id exists or that the two differ.
	 */
	public String getPubResourceId() {
		return pubResourceId;
	}

	public void setPubResourceId(String pubResourceId) {
		this.pubResourceId = pubResourceId;
	}

	public String getSubResourceId() {
		return subResourceId;
	}

	public void setSubResourceId(String subResourceId) {
		this.subResourceId = subResourceId;
	}
	
}
