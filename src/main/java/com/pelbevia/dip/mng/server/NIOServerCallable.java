/*
 * Handles one control request received over NIO and returns its response. call uses the request's
 * destination and data-management node, plus MoniDataReportUtil's verdict for the local route
 * node, to decide what to do. It handles the request here through the handler registered for its
 * control code, forwards it down with downNIO, or does both. Every path ends in the finally block,
 * which fills in a default content for non-negative responses.
 */
package com.pelbevia.dip.mng.server;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.handler.HandlerFactory;
import com.pelbevia.dip.mng.handler.IAgentHandler;
import com.pelbevia.dip.report.MoniDataReportUtil;
import com.pelbevia.dip.report.ReportResult;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteConstants;
import com.pelbevia.router.message.RouteNode;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NIOServerCallable implements Callable<ControlResponse> {
	private static final Logger logger = LoggerFactory.getLogger(NIOServerCallable.class); 
	private ControlRequest request;
	
	public NIOServerCallable(ControlRequest request){
		this.request = request;
	}
	
	public ControlResponse call() throws Exception {
		ControlResponse resp = new ControlResponse();
		try {
			String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			logger.debug("NIO Server Callable Route The Msg!");
			ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
			// Without a route tree nothing can be routed, so the request fails with code -1.
			if(tree==null){
				logger.error("NIO Server Callable The ManagerRouteTree Is Null!");
				resp.setResponseCode(-1);
				resp.setResposneContent("managerRouteTree is null.");
				return resp;
    		}
			String destNodeId = request.getToNode();
			String dataMngNodeId = request.getDataMngNodeId();
			logger.debug("localNodeId[{}],destNodeId[{}],dataMngNodeId[{}]",localNodeId,destNodeId,dataMngNodeId);
			// Routing applies only when both the destination and the data-management node are set.
			if(StringUtils.isNotEmpty(dataMngNodeId)&&StringUtils.isNotEmpty(destNodeId)){
				RouteNode routeNode = tree.findById(localNodeId);
				ReportResult reportResult = MoniDataReportUtil.dealWithMoniData(destNodeId, dataMngNodeId, routeNode);
				logger.debug("the reportResult isInToDb[{}],isReport[{}],toNodeId[{}]",reportResult.isInToDb(),reportResult.isReport(),reportResult.getToNodeId());
				
				if(isNotNeedRoute(localNodeId, request)){/*当或者前请求节点就是目的控制节点时，本地处理*/
					logger.debug("NIO Server Callable Is The Dest!");
					resp = handleRequest();
					// After successful local handling, a request marked for one transaction and
					// due for reporting is readdressed to the report target with the report route
					// path and forwarded; the forward's response replaces the local one.
					if(resp.getResponseCode()>=0&&request.isOnlyUseOneTranscation()&&reportResult.isReport()){//启用最大事务且不回复
						String routePath = tree.findManagerRoutePath(MngAgent.getSysConfiger().getLocalNodeCode(), reportResult.getToNodeId(), RouteConstants.REPORT);
						
						request.setRoutePath(routePath);/*根据数据收集的路由拼装报文路由*/
						request.setToNode(reportResult.getToNodeId());
						resp = routeNode.downNIO(request);
						
					}
					return resp;
				}else{
					
					// When the report result says not to store, the node forwards only when
					// reporting is wanted; otherwise it returns the fresh response without
					// handling the request.
					if(!reportResult.isInToDb()){/*当前节点是普通节点，且时间节点为非边界，本地直接再发或直接转发*/
						if(reportResult.isReport()){
							resp = routeNode.downNIO(request);
						}
						
						return resp;
					}else{/*当前节点时边界时，直接入库，Tlq直接收取sender根据数据收集报文路由直接发到normal，否则由本地中转*/
						// The sender defaults to the local node, and a route path from it to
						// destNodeId is computed only when the request carries none.
						if(request.isOnlyUseOneTranscation()){
							resp = handleRequest();
							if(resp.getResponseCode()>=0){
								String from = request.getFromNode();
								if(StringUtils.isEmpty(from)){
									from = MngAgent.getSysConfiger().getLocalNodeCode();
								}

								String routePath = request.getRoutePath();
								if(StringUtils.isEmpty(routePath)){
									routePath = tree.findManagerRoutePath(from, destNodeId, RouteConstants.REPORT);
									request.setRoutePath(routePath);
								}
								resp = routeNode.downNIO(request);
							}
						}else{
							resp = handleRequest();
						}
						return resp;
					}
				}
			}else{
				// senders such as HeatBeatMonitor.notifyParent and the cache handlers set no route fields: the request is for this node
				return handleRequest();
			}
		} catch (Throwable th) {
			logger.error("NIO Server Callable : ",th);	
			// Any Throwable, including one thrown by a handler or while forwarding, becomes a
			// failure response.
			resp = ControlResponse.constructFailResponse("error", th);
		}finally {
			// Runs even after the returns above; because it mutates the very response object being
			// returned, the default content reaches the caller.
			if(resp.getResponseCode()>=0&&resp.getResposneContent()==null){
				resp.setResposneContent("response 200 ok");
			}
		}  
		return resp ;
	}
	/**
	 * An empty or unknown control code yields a failure response without calling any handler.
	 */
	private ControlResponse handleRequest(){
		ControlResponse resp = new ControlResponse();
		String controlCode = request.getControlCode();
		if(StringUtils.isEmpty(controlCode)){
			logger.error("NIO Server Callable The ControlCode Is Empty!");
			resp = ControlResponse.constructFailResponse("ControlCode is null in request parameter.");
			return resp;
		}
		
		IAgentHandler handler = HandlerFactory.getInstance().getHandler(controlCode);
		if(handler!=null){
			logger.debug("NIO Server Callable The Handler's name is : [{}]!",handler.getClass().getName());
			resp = handler.handMsg(request);
		}else{
			logger.error("NIO Server Callable Not For Hanlder : [{}] for this request",controlCode);
			resp.setResponseCode(-1);
			resp.setResposneContent(new StringBuilder("can not find this request controlCode : [").append(controlCode).append("]").toString());
		}
		return resp;
	}
	/**
	 * True when any of four conditions holds: the destination is this node, both ends are unset,
	 * the request is flagged as not needing a route, or source equals destination. Example: from
	 * A, to A, local B gives true.
	 */
	private boolean isNotNeedRoute(String localNodeId,ControlRequest request){
		boolean flag = false;
		String from = request.getFromNode();
		String to = request.getToNode();
		if(localNodeId.equals(request.getToNode())){
			flag = true;
		}
		if(from == null && to == null){
			flag = true;
		}
		if(request.isNotNeedRoute()){
			flag = true;
		}
		if (from != null && to != null && from.equals(to)){
			flag = true;
		}
		return flag;
	}
}
