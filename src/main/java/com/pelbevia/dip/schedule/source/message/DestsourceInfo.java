/*
 * Serializable holder describing where data is delivered. It carries ids for the destination
 * source, property, subscription, subscriber user, resource node and management node, the target
 * file and table names, a PackageDetail, and a cascade type with free-form cascade data. It has
 * only getters and setters and does no validation, so callers fill it in any order.
 */
package com.pelbevia.dip.schedule.source.message;

import com.pelbevia.dip.message.PackageDetail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DestsourceInfo implements Serializable{
	
	private static final long serialVersionUID = 431467993430170839L;
	
	private String destSourceId;
	private String destFileName;
	private String propId;
	
	private String subId;
	private String subUserId;
	/**
	 * Serializing this object also serializes detail, so a non-null detail has to be serializable.
	 */
	private  PackageDetail detail;
	private String resNodeId;
	private String mngNodeId;//注册节点ID
	private String destTableName;
	/**
	 * Null until a cascade type is set.
	 */
	private String cascadeType = null;

	/**
	 * Starts as an empty HashMap, so getCascadeData returns a usable map until
	 * setCascadeData(null) is called. The getter hands out the live map, so a caller's put changes
	 * this object. Serialization fails with NotSerializableException if any stored value cannot be
	 * serialized.
	 */
	private Map<String, Object> cascadeData = new HashMap<String, Object>();
	
	public String getDestSourceId() {
		return destSourceId;
	}

	public void setDestSourceId(String destSourceId) {
		this.destSourceId = destSourceId;
	}

	public String getDestFileName() {
		return destFileName;
	}

	public void setDestFileName(String destFileName) {
		this.destFileName = destFileName;
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getSubUserId() {
		return subUserId;
	}

	public void setSubUserId(String subUserId) {
		this.subUserId = subUserId;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}


	public PackageDetail getDetail() {
		return detail;
	}

	public void setDetail(PackageDetail detail) {
		this.detail = detail;
	}

	public String getResNodeId() {
		return resNodeId;
	}

	public void setResNodeId(String resNodeId) {
		this.resNodeId = resNodeId;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

	public String getDestTableName() {
		return destTableName;
	}

	public void setDestTableName(String destTableName) {
		this.destTableName = destTableName;
	}

	public String getCascadeType() {
		return cascadeType;
	}

	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}
	
	public Map<String, Object> getCascadeData() {
		return cascadeData;
	}

	/**
	 * Stores the given reference without copying it and accepts null.
	 */
	public void setCascadeData(Map<String, Object> cascadeData) {
		this.cascadeData = cascadeData;
	}

	
}
