/*
 * Configuration for one monitoring item: which object on which node is watched, how often, the
 * alert and fault thresholds, and how and where each kind of report is sent. It is a plain bean
 * with no behaviour. The ints active, interval_time and the two thresholds default to 0 when never
 * set.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

/**
 *  @Title: MoniObjectConf.java
 */
public class MoniObjectConf {
	private String id; // 监视对象id
	private String logic_node_id; // 所属节点id
	private String object_id; // 被监视对象
	private String moni_name; // 监视项名称
	private String moni_class; // 监视项类别(针对以下那地个物理量进行监控)
	/**
	 * interval_time has no unit of its own and must be read together with interval_unit, since the
	 * same number means a different period under a different unit.
	 */
	private int interval_time; // 监视时间间隔
	private String interval_unit; //监视时间间隔单位
	/**
	 * active is an int flag rather than a boolean, and nothing here limits it to particular
	 * values.
	 */
	private int active; // 配置是否生效（是否启用监控）
	/**
	 * Each threshold is paired below with its own report type and destination, so the two levels
	 * can be reported by different channels to different targets.
	 */
	private int alert_threshold; // 报警阀值
	private int fault_threshold; // 告警阀值
	private String alert_rep_type; // 报警所用通讯方式
	private String fault_rep_type; // 告警所用通讯方式
	private String alert_dest; // 报警目的地
	private String fault_dest; // 告警目的地
	private String update_user; // 最后操作用户名
	private Date update_time; // 最后操作日期
	public String getUpdate_user() {
		return update_user;
	}
	public void setUpdate_user(String updateUser) {
		update_user = updateUser;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(Date updateTime) {
		update_time = updateTime;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getObject_id() {
		return object_id;
	}
	public void setObject_id(String objectId) {
		object_id = objectId;
	}
	public String getMoni_name() {
		return moni_name;
	}
	public void setMoni_name(String moniName) {
		moni_name = moniName;
	}
	public String getMoni_class() {
		return moni_class;
	}
	public void setMoni_class(String moniClass) {
		moni_class = moniClass;
	}
	public int getInterval_time() {
		return interval_time;
	}
	public void setInterval_time(int intervalTime) {
		interval_time = intervalTime;
	}
	public String getInterval_unit() {
		return interval_unit;
	}
	public void setInterval_unit(String intervalUnit) {
		interval_unit = intervalUnit;
	}
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	public int getAlert_threshold() {
		return alert_threshold;
	}
	public void setAlert_threshold(int alertThreshold) {
		alert_threshold = alertThreshold;
	}
	public int getFault_threshold() {
		return fault_threshold;
	}
	public void setFault_threshold(int faultThreshold) {
		fault_threshold = faultThreshold;
	}
	public String getAlert_rep_type() {
		return alert_rep_type;
	}
	public void setAlert_rep_type(String alertRepType) {
		alert_rep_type = alertRepType;
	}
	public String getFault_rep_type() {
		return fault_rep_type;
	}
	public void setFault_rep_type(String faultRepType) {
		fault_rep_type = faultRepType;
	}
	public String getAlert_dest() {
		return alert_dest;
	}
	public void setAlert_dest(String alertDest) {
		alert_dest = alertDest;
	}
	public String getFault_dest() {
		return fault_dest;
	}
	public void setFault_dest(String faultDest) {
		fault_dest = faultDest;
	}
	public String getLogic_node_id() {
		return logic_node_id;
	}
	public void setLogic_node_id(String logicNodeId) {
		logic_node_id = logicNodeId;
	}
	
	
}
