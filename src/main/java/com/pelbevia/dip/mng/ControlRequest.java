package com.pelbevia.dip.mng;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理控制请求: the control code, its routing (from, to, route path) and its parameters. It
 * travels by JMX (Java serialization) and by NIO (headers plus the properties as JSON).
 */
public class ControlRequest implements Serializable {

	private static final long serialVersionUID = -6385297150467810462L;

	/** 控制码 */
	private String controlCode;

	private String fromNode;

	private String toNode;

	private String routePath;

	private String dataMngNodeId;

	private boolean notNeedRoute = false;

	private boolean onlyUseOneTranscation = false;

	/** 请求参数; present from construction */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public String getControlCode() {
		return controlCode;
	}

	public void setControlCode(String controlCode) {
		this.controlCode = controlCode;
	}

	public String getFromNode() {
		return fromNode;
	}

	public void setFromNode(String fromNode) {
		this.fromNode = fromNode;
	}

	public String getToNode() {
		return toNode;
	}

	public void setToNode(String toNode) {
		this.toNode = toNode;
	}

	public String getRoutePath() {
		return routePath;
	}

	public void setRoutePath(String routePath) {
		this.routePath = routePath;
	}

	public String getDataMngNodeId() {
		return dataMngNodeId;
	}

	public void setDataMngNodeId(String dataMngNodeId) {
		this.dataMngNodeId = dataMngNodeId;
	}

	public boolean isNotNeedRoute() {
		return notNeedRoute;
	}

	/**
	 * Takes the NIO header as it comes; a missing (null) header means false.
	 */
	public void setNotNeedRoute(Boolean notNeedRoute) {
		this.notNeedRoute = Boolean.TRUE.equals(notNeedRoute);
	}

	public boolean isOnlyUseOneTranscation() {
		return onlyUseOneTranscation;
	}

	/**
	 * Takes the NIO header as it comes; a missing (null) header means false.
	 */
	public void setOnlyUseOneTranscation(Boolean onlyUseOneTranscation) {
		this.onlyUseOneTranscation = Boolean.TRUE.equals(onlyUseOneTranscation);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public void addProperty(String key, Object value) {
		this.properties.put(key, value);
	}

	public void addAll(Map<String, Object> props) {
		this.properties.putAll(props);
	}

	@Override
	public String toString() {
		return new StringBuilder("ControlRequest{").
				append(" ControlCode=").append(controlCode).
				append("; FromNode=").append(fromNode).
				append("; ToNode=").append(toNode).
				append("; RoutePath=").append(routePath).
				append("; DataMngNodeId=").append(dataMngNodeId).
				append("; NotNeedRoute=").append(notNeedRoute).
				append("; OnlyUseOneTranscation=").append(onlyUseOneTranscation).
				append("; Properties=").append(properties).
				append(" }").toString();
	}
}
