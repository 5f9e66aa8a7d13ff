/*
 * Records the latest heartbeat from one server of a child node, with the node and server names,
 * the managing node and the identifiers of the monitored object. It holds no timeout logic of its
 * own.
 */
package com.pelbevia.dip.beans;

/**
 * Last heartbeat received from one server of a child node.
 */
public class HearBeatInfo {

	private String nodeId;
	private String nodeName;
	private String serverId;
	private String serverName;
	private String mngNodeId;
	private String objectconfId;
	private String objectId;
	/**
	 * A boxed Long, so a server with no heartbeat yet holds null. Check for null before
	 * subtracting it from System.currentTimeMillis(): for example, 1000000 stored and 1030000 now
	 * gives 30000 ms since the last beat.
	 */
	private Long current; // 最后一次心跳的时间(ms)

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

	public String getObjectconfId() {
		return objectconfId;
	}

	public void setObjectconfId(String objectconfId) {
		this.objectconfId = objectconfId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Long getCurrent() {
		return current;
	}

	public void setCurrent(Long current) {
		this.current = current;
	}
}
