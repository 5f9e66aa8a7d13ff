/*
 * Holds one head RouteNode and walks its parent and children links. It finds nodes by id, builds
 * comma-separated paths up or down the tree, and turns a flow's next hop into a RouteMsg with ip
 * and port. The head must be set through addNodeInfo, addParent or addChildrens before any lookup.
 * Without it, findById returns null and the finders built on it return null, return empty, or
 * throw. Paths between peers use the per-channel link map from RouteTreeConext and the routes
 * stored for each flow through RouterUtils. Nodes of type "M" count as management centres.
 */
package com.pelbevia.router.message;

import com.pelbevia.datasync.model.CommModel;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.RouterUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ip通路树
 */
public class ManagerRouteTree {

	/**
	 * Root of every search: findById looks at this node and its descendants only, never at nodes
	 * above it.
	 */
	private RouteNode head;

	/**
	 * 获取当前节点
	 */
	public RouteNode findLocalNode(){
		// The local node id comes from system configuration.
		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		return findById(localNodeId);
	}
	
	/**
	 * 根据id 查询出指定节点
	 */
	public RouteNode findById(String nodeId) {
		if (head == null) {
			return null;
		}
		RouteNode routeNode = null ;
		// nodeId must be non-null because equals is called on it.
		if (nodeId.equals(head.nodeInfo.getSelfId()) ) {
			routeNode = head;
		}else{ 
			routeNode = findFromChildrens(nodeId,head.childrens);
		}
		return routeNode;
	}
	/**
	 * 递归的从子节点中找。
	 */
	public RouteNode findFromChildrens(String nodeId,List<RouteNode> nodes){
		
		// Checks all direct children first, where the last match wins, and only then goes
		// depth-first into each subtree, stopping at the first hit. So a direct child is preferred
		// over a deeper node with the same id.
		RouteNode routeNode = null ;
		if (nodes != null) {
			for (RouteNode r : nodes) {
				if (nodeId.equals(r.nodeInfo.getSelfId())) {
					routeNode =r;
				}
			}
			if(routeNode==null){
				for (RouteNode r : nodes) {
					routeNode = findFromChildrens(nodeId, r.childrens);
					if(routeNode!=null){
						break;
					}
				}
			}
			
		}
		
		return routeNode;
	}

	/**
	 * 添加节点
	 */
	
	public void addNodeInfo(NodeInfo nodeInfo) {
		// Replaces only the head's info and keeps its existing parent and children links.
		if (head == null) {
			head = new RouteNode(nodeInfo);
		}else{
			head.nodeInfo = nodeInfo;
		}
		
	}
	
	/**
	 * 添加父节点
	 * @param parent
	 */
	public void addParent(RouteNode parent){
		if (head == null) {
			head = new RouteNode(parent);
		}else{
			head.parent = parent;;
		}
	}
	
	/**
	 * 添加子节点
	 * @param childrens
	 */
	public void addChildrens(List<RouteNode> childrens){
		if (head == null) {
			head = new RouteNode(childrens);
		}else{
			head.childrens = childrens;;
		}
	}
	
	/**
	 * Needs an existing head, and removes the node only from the head's direct children.
	 */
	public void romoveOneChildren(RouteNode children){
		head.childrens.remove(children);
	}
	
	public RouteNode getHead() {
		return head;
	}

	

	/**
	 * 获取两节点间的路径，往上或者往下
	 * wholeNetwork：直接连接；subNet：往下（子节点）；report：往上（父节点）
	 * @param fromNode 起始节点
	 * @param toNode 目的节点
	 * @param type 指定一条路径
	 */
	public String findManagerRoutePath (String fromNode, String toNode,String type) {
		// Builds a path between two nodes, and an unrecognised type falls through and returns an
		// empty string.
		String routhPath = "";
		if (RouteConstants.SUBNET.equals(type)) {//0:往下 （子节点） 
			RouteNode routeNode = findById(toNode);
			if(routeNode ==null){
				return null;
			}
			// For a subnet path the walk starts at toNode and climbs toward fromNode, then the
			// list is reversed. Example: R above X above T, from R to T, collects [T,X,R] and
			// returns "R,X,T".
			List<String> list = new ArrayList<String>();
			list.add(toNode);
			//往上递归查找父节点
			getNextNodeFromParent(fromNode, routeNode.parent, list);
			if(list!=null){
				for (int i = list.size()-1; i >=0 ; i--) {
					routhPath+=(list.get(i));
					if(i!=0){
						routhPath+=",";
					}
				}
				return routhPath;
			}
		}else if(RouteConstants.REPORT.equals(type)){ //1:往上（父节点） 
			RouteNode routeNode = findById(fromNode);
			if(routeNode ==null){
				return null;
			}
			// For a report path the walk starts at fromNode and climbs to toNode, keeping that
			// order. Example: C under B under A, from C to A, returns "C,B,A".
			List<String> list = new ArrayList<String>();
			list.add(fromNode);
			
			getNextNodeFromParent(toNode, routeNode.parent, list);
			if(list!=null){
				for (int i = 0; i<list.size(); i++) {
					routhPath+=(list.get(i));
					if(i!=(list.size()-1)){
						routhPath+=",";
					}
				}
				return routhPath;
			}
		}else if(RouteConstants.WHOLENETWORK.equals(type)){
			// Whole-network paths are always the two endpoints joined directly.
			routhPath = fromNode +","+ toNode;
		}
		
		return routhPath;
	}

	/**
	 * 从上层找，找到自己为止
	 */
	private List<String> getNextNodeFromParent(String fromNode, RouteNode parent,
			List<String> list) {
		// Appends each ancestor id in turn and stops after appending the matching id.
		if (parent == null) {
			list=null;
		} else if (fromNode.equals(parent.nodeInfo.getSelfId())) {
			list.add(fromNode);
		} else {
			list.add(parent.nodeInfo.getSelfId());
			getNextNodeFromParent(fromNode, parent.parent, list);
		}
		return list;
	}
	
	/**
	 * 查找两节点间的所有路径，按长度排序
	 */
	public List<String> findRoutePaths(String fromNode, String toNode, String channelId){
		LinkedList<String> routePaths = new LinkedList<String>();
		// The same node at both ends gives "X,X".
		if(fromNode!=null && toNode!=null && fromNode.equals(toNode)){
			routePaths.add(fromNode +","+ toNode);
			
		}else if(fromNode!=null && toNode!=null && !fromNode.equals(toNode)){
			RouteTreeConext rtc = RouteTreeConext.getInstance();
			String mngNodeId = rtc.getMngNodeId();
			// A path that touches the management node is always direct.
			if(fromNode.equals(mngNodeId) || toNode.equals(mngNodeId)){
				routePaths.add(fromNode +","+ toNode);
			}else{
				Map<String,Map<String,List<String>>> channalLinkMap = rtc.getLinkMap();
				Map<String,List<String>> linkMap = channalLinkMap.get(channelId);
				// Gathers one-hop and two-hop candidates for the given channel, then sorts them
				// shortest first.
				routePaths = getRoutePath(fromNode, toNode, mngNodeId, linkMap, routePaths);
				routePaths = RouterUtils.sortList(routePaths);
			}
		}
		return routePaths;
	}
	
	private LinkedList<String> getRoutePath(String fromNode, String toNode,
			String mngNodeId, Map<String, List<String>> linkMap,LinkedList<String> ls) {

		// Adds three kinds of path from fromNode's neighbour list. A direct path is added if
		// toNode is a neighbour. A path through the management node is added if it is a neighbour.
		// A path through any other neighbour is added if that neighbour's own list holds toNode.
		// Example: A:[B,M], B:[C], M:[], with M as management node, from A to C, gives "A,M,C" and
		// "A,B,C".
		if (linkMap.size() > 0 && linkMap.containsKey(fromNode)) {
			List<String> list = linkMap.get(fromNode);
			if(list!=null){
				if(list.contains(toNode)){
					ls.add(fromNode +","+ toNode);
				} 
				if(list.contains(mngNodeId)){
					ls.add(fromNode +","+mngNodeId+","+ toNode);
				} 
				for(String s:list){
					List<String> childList = linkMap.get(s);
					if( childList.contains(toNode) && (!mngNodeId.equals(s))){
						ls.add(fromNode +","+s+","+ toNode);
					}
				}
			}
		}
		return ls;
	}

	/**
	 * 获取业务数据的一条路，优先选择订阅基于域同步的路径。如果为空，那么选择两节点间的第一条路径
	 * @param flowId
	 * @param fromNode
	 * @param toNode
	 */
	public String findFlowRoutePath(String flowId,String fromNode, String toNode, String channelId) {
		// A path stored for the flow takes priority. Otherwise the shortest computed path is used,
		// and null is returned when there is none.
		if(fromNode!=null && toNode!=null && fromNode.equals(toNode)){
			return fromNode +","+ toNode;
		}
		String routhPath = null; 
		
		//域下一跳(下一跳是mer或者是fromNode和toNode的交叉节点)
		routhPath = RouterUtils.findRoutePathByFolwId(flowId,toNode);
		
		if(StringUtils.isBlank(routhPath)){
			List<String> list = findRoutePaths(fromNode,toNode,channelId);
			if (list != null && list.size() > 0) {
				routhPath = list.get(0);
			}
		}
		return routhPath;
	}

	/**
	 * 根据flowId 获取唯一的订阅下一跳，并返回下一跳节点信息（ip,port,channalCode）；指定ip的路径（指定ip信息匹配不上，那使用默认的ip）
	 * @throws Exception 
	 */
	public RouteMsg getNextNodeAndRoutePath(String flowId, String routePath, String destNodeId,String serverId ,boolean isChange) throws Exception {
		// The hop derived from routePath wins: when it differs from the stored hop, the store is
		// updated to match. A path with no hop after the local node ends in the exception below.
		String localNode = MngAgent.getSysConfiger().getLocalNodeCode();
		RouteMsg rm = new RouteMsg(flowId, routePath);
		String nextNodeId = RouterUtils.findNextNodeByFolwId(flowId);
		if(nextNodeId == null){
			nextNodeId = RouterUtils.getNextNode(localNode, routePath);
			RouterUtils.updateNextNodeByFolwId(flowId, nextNodeId);
		}else{
			String thisNextNodeId = RouterUtils.getNextNode(localNode, routePath);
			if(!nextNodeId.equals(thisNextNodeId)){
				RouterUtils.updateNextNodeByFolwId(flowId, thisNextNodeId);
				nextNodeId = thisNextNodeId;
			}
		}
		
		RouteNode rn = nextNodeId == null ? null : findById(nextNodeId);
		if (rn == null) {
			throw new Exception("not find this node["+nextNodeId+"]");
		}
		// Only the final destination uses the IP bound to serverId, and intermediate hops use the
		// node's default TLQ address. The port is then looked up for whichever IP was chosen.
		if(destNodeId.equals(nextNodeId)){
			rm.setIp(rn.findIp(ServerChannalEnmu.TLQ.toString(),serverId));
		}else{
			rm.setIp(rn.findIp(ServerChannalEnmu.TLQ.toString()));
		}
		rm.setChannalId(ServerChannalEnmu.TLQ.toString());
		rm.setPort(rn.findChannalPortByServerIP(rm.getIp(),ServerChannalEnmu.TLQ.toString()));
		
		return rm;
	}
	
	/**
	 * 查找出该节点的父节点
	 * @throws Exception 
	 */
	public RouteNode findParentNode (String nodeId) throws Exception {
		// A node that is its own management node returns itself. Any other node returns its
		// parent, which is null at the top.
		RouteNode routeNode = findById(nodeId);
		if (routeNode == null) {
			throw new Exception("do not find the node["+nodeId+"]");
		}
		if (nodeId.equals(routeNode.nodeInfo.getMngNodeId()) ) {
			 return routeNode;
		}else{ 
			return routeNode.parent;
		}
	}
	/**
	 * 往上找管理节点
	 * @throws Exception 
	 */
	public RouteNode findParentMngNode (String nodeId) throws Exception {
		// Climbs the parent chain and returns the nearest ancestor of type "M", never the node
		// itself. It returns null when no such ancestor exists or the node is unknown.
		RouteNode routeNode = findById(nodeId);
		RouteNode parent;
		while(true){
			if (routeNode == null) {
				return null;
			}
			parent = routeNode.parent;
			if(parent!=null && parent.nodeInfo.getType().equals("M")){
				return parent;
			}else{
				routeNode = parent;
			}
					
		}
	}
	
	/**
	 * 查找子节点集合
	 * @throws Exception 
	 */
	public List<RouteNode> findChildrenNodes(String nodeId) throws Exception{
		// Returns the node's own children list, so changing it changes the tree.
		RouteNode routeNode = findById(nodeId);
		if (routeNode == null) {
			throw new Exception("do not find the node["+nodeId+"]");
		}
		return routeNode.childrens;
	}
	
	/**
	 * 查找周围节点
	 * @param nodeId
	 * @param type
	 */
	public List<RouteNode> findAdjacentNodes(String nodeId, String type){
		RouteNode routeNode = findById(nodeId);
		if (routeNode == null) {
			return new ArrayList<RouteNode>();
		}
		List<RouteNode> list = new ArrayList<RouteNode>();
		// Whole-network adds children plus the parent, while any other type adds children only. An
		// unknown node gives an empty list.
		if(RouteConstants.WHOLENETWORK.equals(type)){
			if (routeNode.hasChildrens() ) {
				list.addAll(routeNode.childrens);
			}
			if (routeNode.hasParent() ) {
				list.add(routeNode.parent);
			}
		}else{
			if (routeNode.hasChildrens() ) {
				list.addAll(routeNode.childrens);
			}
		}
		return list;
	}
	
	/**
	 * 根据节点id，查询出需要的busCode、link对象
	 */
	public CommModel getCommModelByNodeId(String nodeId, String serverId) throws Exception {
		RouteNode routeNode = findById(nodeId);
		if (routeNode == null) {
			throw new Exception("do not find the node["+nodeId+"]");
		}
		return routeNode.getCommModel(serverId);
	}
	
	/**
	 * 查询出该节点自身及所有上级的管理中心
	 * @param nodeId
	 * @throws Exception 
	 */
	public List<String> findAllParentCenter(String nodeId) throws Exception  {
		// Collects the node itself if it is type "M", then every ancestor of type "M", nearest
		// first.
		List<String> list = new ArrayList<String>();
		RouteNode routeNode = findById(nodeId);
		if (routeNode == null) {
			throw new Exception("do not find the node["+nodeId+"]");
		}
		while(true){
			if (routeNode.nodeInfo.getType().equals("M") ) {
				list.add(routeNode.nodeInfo.getSelfId());
			}
			routeNode = routeNode.parent;
			if(routeNode==null){
				break;
			}
		}
		return list;
	}
	
	/**
	 * 查询全部的子中心
	 * @param nodeId
	 * @throws Exception
	 */
	public List<String> findAllChildCenter (String nodeId) throws Exception {
		RouteNode routeNode = findById(nodeId);
		if (routeNode == null) {
			throw new Exception("do not find the node["+nodeId+"]");
		}
		// Works from the database node list and parentId values, not from the tree links, and the
		// starting node counts if it is type "M".
		List<NodeInfo> resultList = new ArrayList<NodeInfo>();
		resultList.add(routeNode.nodeInfo);
		List<NodeInfo> allList = SystemJdbcTemplate.findAllNodeInfo();
		List<String> paramList = new ArrayList<String>();
		paramList.add(routeNode.nodeInfo.getSelfId());
		findChildrenNode(paramList,allList,resultList);
		
		List<String> childIds = new ArrayList<String>();
		for(NodeInfo node:resultList){
			if(node.getType().equals("M")){
				childIds.add(node.getSelfId());
			}
		}
		return childIds;
	}
	
	/**
	 * 递归查询所有的子节点
	 */
	private void findChildrenNode(List<String> paramList, List<NodeInfo> allList,List<NodeInfo> resultList ){
		// Each call collects one more level of descendants and stops when a level is empty.
		// Example: with B under A and C under B, [A] adds B, [B] adds C, and [C] ends the search.
		if(paramList.size()==0){
			return;
		}
		List<String> childIds = new ArrayList<String>();
		for(NodeInfo node:allList){
			for(String id:paramList){
				if(node.getParentId() != null && node.getParentId().equals(id)){
					resultList.add(node);
					childIds.add(node.getSelfId());
				}
			}
		}
		findChildrenNode(childIds, allList, resultList);
	}
}
