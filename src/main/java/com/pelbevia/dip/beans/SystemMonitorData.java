/*
 * Holds one system monitor event: the node it came from, when it happened, source and target, the
 * action, any error message, context text, primary key info, file name, the monitored object, the
 * monitor type and the flow stage, plus a managing node and a target node for reporting. All
 * fields are plain mutable values with no validation. Every field type is a String or a Date, and
 * both are serializable, so the whole event can be serialized without custom code.
 */
package com.pelbevia.dip.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * One system monitor event (table system_monitor_data). Serializable, as it passes through the
 * cache and is sent to other nodes.
 */
public class SystemMonitorData implements Serializable {

	/**
	 * Instances are serialized, so keep this value fixed while the fields stay compatible; a
	 * mismatch makes reading an older stream fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -2339252277993821716L;

	private String id;
	private String nodeId;
	/**
	 * The setter stores the caller's Date reference without copying it, so changing that Date
	 * later also changes this event.
	 */
	private Date opTime;
	private String source;
	private String target;
	private String action;
	private String errorMsg;
	private String monitorContext;
	/**
	 * A single String, so a key made of several columns has to be flattened into text by whoever
	 * fills it.
	 */
	private String pkInfo;
	private String fileName;
	private String moniObjectId;
	private String monitorType;
	private String flowStage;
	private String mngNodeId;
	private String to; // 上报的目标节点

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Date getOpTime() {
		return opTime;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getMonitorContext() {
		return monitorContext;
	}

	public void setMonitorContext(String monitorContext) {
		this.monitorContext = monitorContext;
	}

	public String getPkInfo() {
		return pkInfo;
	}

	public void setPkInfo(String pkInfo) {
		this.pkInfo = pkInfo;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMoniObjectId() {
		return moniObjectId;
	}

	public void setMoniObjectId(String moniObjectId) {
		this.moniObjectId = moniObjectId;
	}

	public String getMonitorType() {
		return monitorType;
	}

	public void setMonitorType(String monitorType) {
		this.monitorType = monitorType;
	}

	public String getFlowStage() {
		return flowStage;
	}

	public void setFlowStage(String flowStage) {
		this.flowStage = flowStage;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
