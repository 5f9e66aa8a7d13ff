/*
 * Alert or fault record for a monitored object: when it was raised, its type and text, whether it
 * is resolved, and the reading, threshold and percentage behind it. It references its
 * configuration and node by string ids only. Its int fields (state, percent, current_val, max_val,
 * snd_flag) default to 0. No getter or setter computes anything, so percent is not derived from
 * current_val and max_val here; any relation between them has to be set by the caller.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

public class MoniObjectState {
	private String id; // 主键
	private String object_id; // 所属对象
	private Date alert_time; // 添加报警记录的时间
	private String alert_type; // 表明报警/告警
	private String alert_content; // 报警/告警的内容
	private int state; // 报警/告警是否解决
	private String logic_node_id; // 所属节点
	private String moni_object_conf_id;
	private int percent; // 报警、告警 的百分比
	private int current_val;// 当前值
	private int max_val; // 阀值
	private String sub_object; // 子项
	/**
	 * snd_flag is an unconstrained int, and no method here changes it, so a new record starts at 0
	 * until a caller sets it.
	 */
	private int snd_flag;
	/**
	 * update_user and update_time are plain values; this class does not stamp them when other
	 * setters run.
	 */
	private String update_user;
	private Date update_time;
	/**
	 * source and monitorType are free strings with no checking against any fixed set of values.
	 */
	private String source;//数据来源
	private String monitorType; // 监控类型
	private String mngNodeId;//负责节点
	public String getMoni_object_conf_id() {
		return moni_object_conf_id;
	}
	public void setMoni_object_conf_id(String moniObjectConfId) {
		moni_object_conf_id = moniObjectConfId;
	}
	public int getSnd_flag() {
		return snd_flag;
	}
	public void setSnd_flag(int sndFlag) {
		snd_flag = sndFlag;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}

	public String getAlert_content() {
		return alert_content;
	}
	public Date getAlert_time() {
		return alert_time;
	}
	public String getAlert_type() {
		return alert_type;
	}
	public String getId() {
		return id;
	}
	public String getLogic_node_id() {
		return logic_node_id;
	}
	public String getObject_id() {
		return object_id;
	}
	public int getPercent() {
		return percent;
	}

	public void setAlert_content(String alertContent) {
		alert_content = alertContent;
	}
	public void setAlert_time(Date alertTime) {
		alert_time = alertTime;
	}
	public void setAlert_type(String alertType) {
		alert_type = alertType;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLogic_node_id(String logicNodeId) {
		logic_node_id = logicNodeId;
	}
	public void setObject_id(String objectId) {
		object_id = objectId;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
	public int getCurrent_val() {
		return current_val;
	}
	public void setCurrent_val(int currentVal) {
		current_val = currentVal;
	}
	public int getMax_val() {
		return max_val;
	}
	public void setMax_val(int maxVal) {
		max_val = maxVal;
	}
	public String getSub_object() {
		return sub_object;
	}
	public void setSub_object(String subObject) {
		sub_object = subObject;
	}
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
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getMonitorType() {
		return monitorType;
	}
	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}
	public String getMngNodeId() {
		return mngNodeId;
	}
	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}
}
