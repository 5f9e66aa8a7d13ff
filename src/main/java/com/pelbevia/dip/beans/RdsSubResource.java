/*
 * Plain holder of one resource record's ids, type and cascade value, exposed through unchecked
 * getters and setters.
 */
package com.pelbevia.dip.beans;

/**
 * 文件资源表
 */
public class RdsSubResource {
	
    /**
     * id
     */
	private String id;

    /**
     * 组织ID
     */
	private String orgId;
	
    /**
     * 订阅节点
     */
	private String nodeId;
	
    /**
     * 订阅服务器
     */
	private String serverId;
	
    /**
     * 资源类型
     */
	private String type;
	
    /**
     * 订阅目录
     */
	private String subId;
	
    /**
     * 级联方式
     */
	private Integer cascade;

	
	
	public String getId() {
		return id;
	}

	public String getOrgId() {
		return orgId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getServerId() {
		return serverId;
	}

	/**
	 * type is kept as a String, not a number, so comparisons against it must use equals.
	 */
	public String getType() {
		return type;
	}

	public String getSubId() {
		return subId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	/**
	 * cascade is an Integer rather than an int, so an unset value is null. Code that unboxes it
	 * must handle that case or get a NullPointerException.
	 */
	public Integer getCascade() {
		return cascade;
	}

	public void setCascade(Integer cascade) {
		this.cascade = cascade;
	}

}
