package com.pelbevia.config.util;

/**
 * What ChangeUtil rewrites the imported rows with: the node they move from and to, and the user
 * and organisation that take them over.
 */
public class ChangeParam {

	private String sourceNode;
	private String targetNode;
	private String targetNodeName;
	private String userId;
	private String orgId;
	private String orgName;
	// 1: 关联迁移; matchData: the datasource pairs [{source,dest}]
	private int isMatch;
	private String matchData;

	public String getSourceNode() {
		return sourceNode;
	}

	public void setSourceNode(String sourceNode) {
		this.sourceNode = sourceNode;
	}

	public String getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(String targetNode) {
		this.targetNode = targetNode;
	}

	public String getTargetNodeName() {
		return targetNodeName;
	}

	public void setTargetNodeName(String targetNodeName) {
		this.targetNodeName = targetNodeName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setIsMatch(int isMatch) {
		this.isMatch = isMatch;
	}

	public void setMatchData(String matchData) {
		this.matchData = matchData;
	}

}
