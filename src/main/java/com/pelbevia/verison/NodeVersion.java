package com.pelbevia.verison;

import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * @descripion 节点版本信息
 */

public class NodeVersion{
	private Integer id;
	private String versionSelf;
	private String nodeId;	
	private String nodeName;
	/**
	 * Holds JSON text for a list of VersionHeart, parsed by getVersionHeats.
	 */
	private String versionReadys;
	
	public NodeVersion(){}
	
	/**
	 * 
	 * @param nodeId 节点id
	 * @param nodeName 节点名称
	 * @param versionSelf 节点自己的版本
	 * @param versionReadys 节点要下载的版本
	 */
	public NodeVersion(String nodeId,String nodeName,String versionSelf,String versionReadys) {
		super();
		this.versionSelf=versionSelf;
		this.nodeId=nodeId;
		this.nodeName=nodeName;
		this.versionReadys=versionReadys;
	}
	public String getVersionSelf() {
		return versionSelf;
	}
	public void setVersionSelf(String versionSelf) {
		this.versionSelf = versionSelf;
	}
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
	public String getVersionReadys() {
		return versionReadys;
	}
	public void setVersionReadys(String versionReadys) {
		this.versionReadys = versionReadys;
	}
	 /** 
	 * @return versionHeats 升级版本信息 
	 */
	public List<VersionHeart> getVersionHeats() {
		// A null or empty versionReadys gives a new empty list and never null. Any other value is
		// parsed as a JSON array.
		if(versionReadys!=null&&!versionReadys.equals("")) {
			return (List<VersionHeart>) JsonHelper.fromJson(this.versionReadys,new TypeToken<List<VersionHeart>>(){}.getType());
		}
		else {
			return new ArrayList<VersionHeart>();
		}		
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	@Override
	public boolean equals(Object obj) {		
		// The id is not compared, so a freshly built object can equal the stored row. If any of
		// the four compared fields is null, it only equals a null field on the other side.
		if ((obj != null) && (obj instanceof NodeVersion)){
			NodeVersion nodeVersion=(NodeVersion)obj;
			boolean result = Objects.equals(nodeId, nodeVersion.getNodeId())&&
			Objects.equals(nodeName, nodeVersion.getNodeName())&&
			Objects.equals(versionSelf, nodeVersion.getVersionSelf())&&
			Objects.equals(this.getVersionReadys(), nodeVersion.getVersionReadys());
			return result;
		}
		return false;	
	}	
	
}
