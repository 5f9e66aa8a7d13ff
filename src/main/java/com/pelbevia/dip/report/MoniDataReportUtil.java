/*
 * Decides how monitoring data is handled on this node: whether to store it locally, whether to
 * report it, and to which node. dealWithMoniData reads the local id and type from the given route
 * node and rejects blank ids. A node of type "M" is always marked for storage and reports only
 * when the shared route tree gives it a parent manager node, whose id replaces the requested
 * target. Any other node reports to the requested node without storing.
 */
package com.pelbevia.dip.report;

import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MoniDataReportUtil {
	
	/**
	 * 处理监控数据的上报方式：
	 * 1 管控节点(M)需要入库，若能找到上级管控节点则上报至上级管控节点
	 * 2 其他节点直接上报至 requestToNodeId
	 * 
	 * @param requestToNodeId
	 * @param dataMngNodeId
	 * @param routeNode
	 * @return 
	 * @throws ReportException 参数为空时抛出
	 */
	public static ReportResult dealWithMoniData(String requestToNodeId ,String dataMngNodeId,RouteNode routeNode) throws ReportException{
        // routeNode and its nodeInfo must be non-null; the blank check that follows only covers
        // the ids themselves. dataMngNodeId is checked for blankness here and is not used anywhere
        // else.
        String localNodeId = routeNode.nodeInfo.selfId;
        if(StringUtils.isBlank(requestToNodeId) || StringUtils.isBlank(dataMngNodeId) || StringUtils.isBlank(localNodeId)){
        	throw new ReportException("dealwith report param has null! {"+"requestToNodeId="+requestToNodeId+",dataMngNodeId="+dataMngNodeId+",localNodeId="+localNodeId);
        }
        boolean isInToDb = false;   //设置  树信息 监控数据 是否需要入库
        boolean isReport = false;   // 是否需要上报 树码
        String toNodeId = requestToNodeId;// 上报到那个节点
        //如果是mng 需要将自己本地的信息入库
        if(routeNode.nodeInfo.type.equals("M")){
        	isInToDb = true;
        	// 能找到上一级的 mng节点 才需要上报
        	ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
    		RouteNode parentNode =null;
    		try {
    			// Any exception from the lookup is swallowed and treated as "no parent". A manager
    			// then still stores locally but does not report, and toNodeId keeps
    			// requestToNodeId.
    			parentNode = tree.findParentMngNode(localNodeId);;
    		} catch (Exception e) {
    		}
    		if(parentNode!=null){
    			toNodeId = parentNode.nodeInfo.getSelfId();
    			isReport =true;
    		}
        }else{
        	isReport =true;
        }
		// Example: type "M" with parent P gives (true, P, true), type "M" without a parent gives
		// (true, requestToNodeId, false), and any other type gives (false, requestToNodeId, true).
		return new ReportResult(isInToDb,toNodeId,isReport);
	}
	/**
	 * 沿父节点向上查找 mngNodeIds 中的节点，返回最后找到的节点Id
	 * @param routeNode
	 * @param mngNodeIds
	 * @return
	 */
	private  static  String getTopNodeId(RouteNode routeNode, List<String> mngNodeIds){
        List<String> mngNodeIdsClone = new ArrayList<String>();
        RouteNode node  = routeNode;
        String toNodeId = "";
        while (true) {
        	if(mngNodeIds.size() <=0){
        		break;
        	}
            if(node == null) return getTopNodeId(routeNode, mngNodeIdsClone);
            RouteNode pNode = node.parent;
            node = pNode;
            if(pNode != null){
            	toNodeId = pNode.nodeInfo.selfId;
                if (mngNodeIds.remove(toNodeId)){
                    mngNodeIdsClone.add(toNodeId);
                }
            }
        }
        return toNodeId;
    }


	
}
