/*
 * Data holder for one routing-tree node: its id, code, name, parent id, type and management-centre
 * id. It also holds the node's exchange servers, with their IPs and channels grouped by server id.
 * Fields are public and also have getters and setters. addMsg fills the server collections from
 * flat lists loaded elsewhere.
 */
package com.pelbevia.router.message;

import com.pelbevia.dip.beans.ExchangeServer;
import com.pelbevia.dip.beans.ServerChannal;
import com.pelbevia.dip.beans.ServerIp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 节点信息：自身节点id、自身节点名称、父节点id、节点类型、本节点所属中心id、服务器及其ip和通道
 * </pre>
 */
public class NodeInfo{
	
	public String parentId;// 父节点id

	public String selfId;// 节点id

	public String selfName;// 节点名称
	
	public String code;//当前节点的code
	
	public String mngNodeId; // 所属管理中心id
	
	public String type; // 节点类型"M"是管理中心

	public List<ExchangeServer> servers = new ArrayList<ExchangeServer>();
	
	public Map<String,List<ServerIp>> serverIpMap = new  HashMap<String,List<ServerIp>>();//key:server.getId()
	
	public Map<String, List<ServerChannal>> serverChannalMap = new  HashMap<String,List<ServerChannal>>();//key:server.getId()
	
	public NodeInfo() {
	}

	/**
	 * Arguments run selfId, code, selfName, parentId, type, mngNodeId, which is not the field
	 * declaration order.
	 */
	public NodeInfo(String selfId, String code,String selfName,
			String parentId,String type,String mngNodeId) {
		super();
		this.selfId = selfId;
		this.code = code;
		this.selfName = selfName;
		this.parentId = parentId;
		this.type = type;
		this.mngNodeId = mngNodeId;
	}



	/**
	 * Keeps only servers whose node id equals selfId, which must be non-null, and gives each one
	 * the IPs with a matching server id. Calling it again appends the same servers to servers
	 * again and replaces their map entries.
	 */
	public void addMsg(List<ExchangeServer> exchangeServers,
			List<ServerIp> serverIps, List<ServerChannal> serverChannels) {
		for (ExchangeServer s : exchangeServers) {
			if (selfId.equals(s.getNode_id())) {
				servers.add(s);
				List<ServerIp> ips = new ArrayList<>();
				for (ServerIp si : serverIps) {
					if (s.getId().equals(si.getServer_id())) {
						ips.add(si);
					}
				}
				serverIpMap.put(s.getId(), ips) ;
			}
			List<ServerChannal> scs = new ArrayList<ServerChannal>();
			for(ServerChannal sc: serverChannels){
				if(sc.getServer_id().equals(s.getId())){
					scs.add(sc);
				}
			}
			serverChannalMap.put(s.getId(),scs);
			
		}
		
	}

	

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getSelfId() {
		return selfId;
	}

	public void setSelfId(String selfId) {
		this.selfId = selfId;
	}

	public String getSelfName() {
		return selfName;
	}

	public void setSelfName(String selfName) {
		this.selfName = selfName;
	}

	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	

	public List<ExchangeServer> getServers() {
		return servers;
	}

	public void setServers(List<ExchangeServer> servers) {
		this.servers = servers;
	}

	public Map<String, List<ServerIp>> getServerIpMap() {
		return serverIpMap;
	}

	public void setServerIpMap(Map<String, List<ServerIp>> serverIpMap) {
		this.serverIpMap = serverIpMap;
	}

	public String getMngNodeId() {
		return mngNodeId;
	}

	public void setMngNodeId(String mngNodeId) {
		this.mngNodeId = mngNodeId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Map<String, List<ServerChannal>> getServerChannalMap() {
		return serverChannalMap;
	}

	public void setServerChannalMap(
			Map<String, List<ServerChannal>> serverChannalMap) {
		this.serverChannalMap = serverChannalMap;
	}

}
