/*
 * Gathers everything known about one subscription: its ids, subscribed table name, source
 * sub-resource id, field mappings, filter conditions, user, node, domain and adapter ids, the DB
 * sub-resource config, and cascade data. The maps are stored and handed out directly by their
 * getters and setters.
 */
package com.pelbevia.dip.beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubInfo {

	/**订阅id*/
	private String subId;
	/**
	 * 订阅者id
	 */
	private String subtbId;
	/**
	 * 订阅的数据表,应该包括schema和表名，当前只订阅表名
	 */
	private String tableName;

	/**
	 * 订阅关联的源端子资源ID
	 */
	private String subsourceId;

	/**
	 * 订阅者关联的目的字段名和源端子表字段名的对应,对应字段名为目的子表接口定义时用
	 */
	private Map<String,PubSubFieldMapp> subFields;

	/**
	 * 订阅者订阅过滤条件
	 */
	private Map<String,List<SubFilter>> subFilter;
	/**
	 * 订阅用户 id
	 */
	private String userId;
	/**
	 * 订阅节点id
	 */
	private String subNodeId;
	/**
	 * 子资源接口服务化部署路径
	 */
	private String relativePath;
	/**
	 * 数据域Id
	 */
	private String subDomainId;
	/**
	 * 订阅此处为适配器接口id
	 */
	private String subServerId;

	/**
	 * 配置的DB类型子资源
	 */
	private RdsSubResource rdsSub;

	
	
	/**
	 * 级联数据
	 */
	private Map<String,Object> cascadeData = new HashMap<String,Object>();
	
	/**
	 * A plain String with no default; unlike cascadeData it stays null until setCascadeType is
	 * called.
	 */
	private String cascadeType;
	
	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getSubtbId() {
		return subtbId;
	}

	public void setSubtbId(String subtbId) {
		this.subtbId = subtbId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getSubsourceId() {
		return subsourceId;
	}

	public void setSubsourceId(String subsourceId) {
		this.subsourceId = subsourceId;
	}

	/**
	 * subFields starts null and is filled only through setSubFields, so callers must check for
	 * null before reading it.
	 */
	public Map<String, PubSubFieldMapp> getSubFields() {
		return subFields;
	}

	public void setSubFields(Map<String, PubSubFieldMapp> subFields) {
		this.subFields = subFields;
	}

	/**
	 * Each key maps to a list of filters, so one key can carry several SubFilter conditions; like
	 * subFields, the map starts null.
	 */
	public Map<String, List<SubFilter>> getSubFilter() {
		return subFilter;
	}

	public void setSubFilter(Map<String, List<SubFilter>> subFilter) {
		this.subFilter = subFilter;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSubNodeId() {
		return subNodeId;
	}

	public void setSubNodeId(String subNodeId) {
		this.subNodeId = subNodeId;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getSubDomainId() {
		return subDomainId;
	}

	public void setSubDomainId(String subDomainId) {
		this.subDomainId = subDomainId;
	}

	public String getSubServerId() {
		return subServerId;
	}

	public void setSubServerId(String subServerId) {
		this.subServerId = subServerId;
	}

	public RdsSubResource getRdsSub() {
		return rdsSub;
	}

	public void setRdsSub(RdsSubResource rdsSub) {
		this.rdsSub = rdsSub;
	}

	/**
	 * Unlike subFields and subFilter, this map starts as an empty HashMap, so the getter is not
	 * null unless setCascadeData was given null. It returns the live map, so putting entries into
	 * the result changes this object.
	 */
	public Map<String, Object> getCascadeData() {
		return cascadeData;
	}

	/**
	 * Replaces the map reference, not its contents; the map passed in is shared with the caller
	 * from then on.
	 */
	public void setCascadeData(Map<String, Object> cascadeData) {
		this.cascadeData = cascadeData;
	}

	public String getCascadeType() {
		return cascadeType;
	}

	public void setCascadeType(String cascadeType) {
		this.cascadeType = cascadeType;
	}
}
