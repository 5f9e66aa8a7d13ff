/*
 * Holds one cascade publication record together with the cascade subscriptions attached to it, as
 * a plain mutable bean with no logic of its own. Every field starts as null and changes only
 * through its setter, and no getter computes or checks anything, so callers must null-check the
 * boxed type and cascade values before unboxing them.
 */
package com.pelbevia.dip.beans;

import java.util.List;

/**
 * A cascade publication (rds_source_pub) with its cascade subscriptions.
 */
public class CascadePubInfo {

	private String rdsPubId;
	/**
	 * Boxed, so an unset value is null rather than 0, and unboxing it into an int then throws
	 * NullPointerException.
	 */
	private Integer type;
	private Integer cascade;
	private String domainId;
	private String nodeId;
	private String serverId;
	private String pubOrgId;
	private String mngNodeId;
	private String cataId;
	private String content;
	private String resourceOrgCode;
	private String mngUpId; // 级联上报数据的MNG_ID
	/**
	 * The setter keeps the caller's list reference and the getter returns it, so changes made
	 * through either side show up here; the list stays null until setSubInfos is called.
	 */
	private List<CascadeSubInfo> subInfos;

	public String getRdsPubId() {
		return rdsPubId;
	}

	public void setRdsPubId(String rdsPubId) {
		this.rdsPubId = rdsPubId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getCascade() {
		return cascade;
	}

	public void setCascade(Integer cascade) {
		this.cascade = cascade;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getPubOrgId() {
		return pubOrgId;
	}

	public void setPubOrgId(String pubOrgId) {
		this.pubOrgId = pubOrgId;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

	public String getCataId() {
		return cataId;
	}

	public void setCataId(String cataId) {
		this.cataId = cataId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getResourceOrgCode() {
		return resourceOrgCode;
	}

	public void setResourceOrgCode(String resourceOrgCode) {
		this.resourceOrgCode = resourceOrgCode;
	}

	public String getMngUpId() {
		return mngUpId;
	}

	public void setMngUpId(String mngUpId) {
		this.mngUpId = mngUpId;
	}

	public List<CascadeSubInfo> getSubInfos() {
		return subInfos;
	}

	public void setSubInfos(List<CascadeSubInfo> subInfos) {
		this.subInfos = subInfos;
	}
}
