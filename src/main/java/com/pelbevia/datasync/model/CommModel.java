/*
 * Holds a node's id and type plus a list of ServerVo entries, which starts empty rather than null;
 * setSvList stores the given list reference, and getSvList returns the live list, so callers can
 * add servers to it directly.
 */
package com.pelbevia.datasync.model;

import java.util.ArrayList;
import java.util.List;

public class CommModel {
	
	/**
	 * 节点id
	 */
	private String nodeId;
	
	/**
	 * 节点类型
	 */
	private String type;
	
	/**
	 * 服务器列表
	 */
	private List<ServerVo> svList = new ArrayList<ServerVo>();
	
	public CommModel() {
		
	}
	
	public CommModel(String nodeId,String type) {
		this.nodeId = nodeId;
		this.type = type;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<ServerVo> getSvList() {
		return svList;
	}

	public void setSvList(List<ServerVo> svList) {
		this.svList = svList;
	}

	@Override
	public String toString() {
		// The type field is left out of this text.
		return "CommModel [nodeId=" + nodeId + ", list="+svList+"]";
	}

}
