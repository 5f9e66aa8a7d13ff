/*
 * Raw state sample for one monitored object or sub-object. It is tied to its monitoring
 * configuration through moni_object_conf_id and to a node through logic_node_id. The int readings
 * (current, max, in, out) and state all default to 0. Nothing here relates them, so, for example,
 * current_val exceeding max_val is not detected by this class.
 */
package com.pelbevia.dip.beans;

import java.util.Date;

public class MoniObjectOriState {
	private String id; // 主键
	private String object_id; // 所属对象
	private String sub_object; // 子项
	private Date moni_time; // 扫描到最新数据的时间 
	private int current_val;// 当前值
	private int max_val; // 阀值
	private int in_val; // 输入量
	private int out_val; // 输出量
	private int state; //配置状态
	private String logic_node_id; //所属物理节点
	/**
	 * Holds the configuration id only as a String, not an object reference, so the linked
	 * configuration must be looked up separately.
	 */
	private String moni_object_conf_id; // 所属监视项id
	private String source;//数据来源
	private String monitorType;//监视项类型
	/**
	 * mngNodeId is kept apart from logic_node_id, and no setter copies one into the other.
	 */
	private String mngNodeId;//负责节点
	public String getLogic_node_id() {
		return logic_node_id;
	}
	public void setLogic_node_id(String logicNodeId) {
		logic_node_id = logicNodeId;
	}
	public String getId() {
		return id;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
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
	public Date getMoni_time() {
		return moni_time;
	}
	public void setMoni_time(Date moniTime) {
		moni_time = moniTime;
	}
	public String getMoni_object_conf_id() {
		return moni_object_conf_id;
	}
	public void setMoni_object_conf_id(String moniObjectConfId) {
		moni_object_conf_id = moniObjectConfId;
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
	public int getIn_val() {
		return in_val;
	}
	public void setIn_val(int inVal) {
		in_val = inVal;
	}
	public int getOut_val() {
		return out_val;
	}
	public void setOut_val(int outVal) {
		out_val = outVal;
	}
	public String getSub_object() {
		return sub_object;
	}
	public void setSub_object(String subObject) {
		sub_object = subObject;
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
