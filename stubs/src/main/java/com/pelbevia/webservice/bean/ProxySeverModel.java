/*
 * Stand-in for the web-service proxy module, which is absent here: one proxied web service,
 * a row of proxy_server, also carried as JSON between nodes.
 */
package com.pelbevia.webservice.bean;

public class ProxySeverModel {

	private String dbId;
	private String realServerName;
	private String proxyServerName;
	private String realUri;
	private String proxyUri;
	private String routeId;
	private String serverType;
	private String status;
	private String opTime;
	private String userId;
	private String serverName;
	private String discript;
	private String nodeId;
	private String targetNameSpace;

	public String getDbId() {
		return dbId;
	}
	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	public String getRealServerName() {
		return realServerName;
	}
	public void setRealServerName(String realServerName) {
		this.realServerName = realServerName;
	}
	public String getProxyServerName() {
		return proxyServerName;
	}
	public void setProxyServerName(String proxyServerName) {
		this.proxyServerName = proxyServerName;
	}
	public String getRealUri() {
		return realUri;
	}
	public void setRealUri(String realUri) {
		this.realUri = realUri;
	}
	public String getProxyUri() {
		return proxyUri;
	}
	public void setProxyUri(String proxyUri) {
		this.proxyUri = proxyUri;
	}
	public String getRouteId() {
		return routeId;
	}
	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}
	public String getServerType() {
		return serverType;
	}
	public void setServerType(String serverType) {
		this.serverType = serverType;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getOpTime() {
		return opTime;
	}
	public void setOpTime(String opTime) {
		this.opTime = opTime;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public String getDiscript() {
		return discript;
	}
	public void setDiscript(String discript) {
		this.discript = discript;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getTargetNameSpace() {
		return targetNameSpace;
	}
	public void setTargetNameSpace(String targetNameSpace) {
		this.targetNameSpace = targetNameSpace;
	}
}
