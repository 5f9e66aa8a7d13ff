/*
 * Executes one control request, either on this node or by sending it down the management route
 * tree. call first asks isNotNeedRoute. A local request goes to the handler that HandlerFactory
 * returns for its control code. A routed one gets a route path from the tree if it has none, then
 * is passed to the local RouteNode's down once per target server. The finally step adds default
 * success text to any non-negative response without content, and any Throwable becomes a fail
 * response.
 */
package com.pelbevia.dip.mng.server;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.pelbevia.datasync.model.ServerVo;
import com.pelbevia.dip.mng.ControlParameters;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.handler.HandlerFactory;
import com.pelbevia.dip.mng.handler.IAgentHandler;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteConstants;
import com.pelbevia.router.message.RouteNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCallable implements Callable<ControlResponse> {

	private final static Logger logger = LoggerFactory
			.getLogger(ServerCallable.class);

	private ControlRequest request;
	/**
	 * Shared by the node-summary steps to write and read the success/fail node map as JSON.
	 */
	private Gson gson = new Gson();

	public ServerCallable(ControlRequest request) {
		this.request = request;
	}

	@Override
	public ControlResponse call() throws Exception {
		ControlResponse resp = new ControlResponse();
		 try {
		// 看需不需要转发请求，如果不需要，则直接自己处理 并返回
			String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			String controlCode = request.getControlCode();
			// sync refresh Route Tree when request control code is bus_sync_pfp
			if ("bus_sync_pfp".equals(controlCode)) {
				// A bus_sync_pfp request reloads the route tree first, whether it is then handled
				// here or routed.
				RouteTreeConext.getInstance().initRouteTree();
			}
			// 判断此请求是否需要在本节点处理
			if (this.isNotNeedRoute(localNodeId,request)) {
				resp = this.handleMsg(resp,controlCode);
				//特殊处理如管理节点发布消息后要进行汇总
				if(isNeedRecordAtMnode(controlCode)){
					// 把自己的结果汇总到respnode
					Map<String, List<String>> result = new HashMap<String, List<String>>();
					// The summary map holds two lists keyed by the SUCCESS and FAIL codes; a
					// negative local code puts localNodeId in FAIL, otherwise in SUCCESS, e.g.
					// {SUCCESS:[N1], FAIL:[]}.
					List<String> sList = new ArrayList<String>();
					List<String> fList = new ArrayList<String>();
					if (resp.getResponseCode() < 0) {
						fList.add(localNodeId);
					} else {
						sList.add(localNodeId);
					}
					result.put(ControlParameters.ResponseNodesType.SUCCESS
							.getCode(), sList);
					result.put(ControlParameters.ResponseNodesType.FAIL
							.getCode(), fList);
					resp.setNodes(gson.toJson(result,
							new TypeToken<Map<String, List<String>>>() {
							}.getType()));
				}
				return resp;
			} else {
				// need Route
				String routePath = request.getRoutePath();
				String from = request.getFromNode();
				String to = request.getToNode();
				
				ManagerRouteTree tree = RouteTreeConext.getInstance()
						.getManagerRouteTree();
				if (tree != null) {
					// A missing sender defaults to this node, so a computed path starts here.
					if(StringUtils.isEmpty(from))
						from =  MngAgent.getSysConfiger().getLocalNodeCode();
				// With no route path, the tree is rebuilt, and the subnet path from `from` to `to`
				// is computed and stored on the request that down later receives.
				if (StringUtils.isEmpty(routePath)) {
					//不管是否是子网都刷新
						RouteTreeConext.getInstance().initRouteTree();
						tree = RouteTreeConext.getInstance()
								.getManagerRouteTree();
						// 获得发布订阅任务的路由路径
						routePath = tree.findManagerRoutePath(from, to, RouteConstants.SUBNET);
					request.setRoutePath(routePath);
				}
					RouteNode routeNode = tree.findById(localNodeId);
				
				int responseCode = 0;
				// An M node handles summarized codes itself first and keeps that code in
				// responseCode for the merge below.
				boolean isM = "M".equals(routeNode.nodeInfo.getType());
				if(isM && isNeedRecordAtMnode(controlCode)){
					resp = this.handleMsg(resp,controlCode);
					responseCode = resp.getResponseCode();
				}
				Map<String,Object> prop = request.getProperties();
				String serverId = (String)prop.get("serverId");
				// With a blank serverId, the request goes down once per server in the JSON svList
				// property; resp ends up holding the last server's response, and each failure is
				// only logged.
				if(!StringUtils.isNotBlank(serverId)){//where is this serverId from ? UI send or not?
					String svListMsg = (String)prop.get("svList");
					List<ServerVo> svList = new Gson().fromJson(svListMsg, new TypeToken<List<ServerVo>>() {}.getType());
					for(ServerVo sv:svList){
						resp = routeNode.down(request, sv.getServerId());
						// Codes of 1 or more are logged as a success for that server.
						if(resp.getResponseCode() >= 1){
							logger.debug("down msg to server[{}] success : ",sv.getServerId());
						}else{
							logger.warn("down msg to server[{}] failed : ",sv.getServerId());
						}
					}
				}else{
					resp = routeNode.down(request, serverId);
				}
					
				//需要汇总 ,map结构
				if(isM && isNeedRecordAtMnode(controlCode)){
					// The local result is appended to the map merged from downstream, which must
					// already hold both the SUCCESS and FAIL lists.
					String nodes = resp.getNodes();
					if(StringUtils.isNotEmpty(nodes)){
						Map<String, List<String>> result = gson
								.fromJson(
										nodes,
										new TypeToken<Map<String, List<String>>>() {
										}.getType());
						// store in result
						if(responseCode < 0){
							result.get(ControlParameters.ResponseNodesType.FAIL.getCode()).add(localNodeId);
						}else{
							result.get(ControlParameters.ResponseNodesType.SUCCESS.getCode()).add(localNodeId);
						}
						resp.setNodes(gson.toJson(result,
								new TypeToken<Map<String, List<String>>>() {
								}.getType()));
					}
				}
				return resp;

			} else {
				// Without a route tree the request fails with code -1.
				resp.setResponseCode(-1);
				resp.setResposneContent("managerRouteTree is null.");
				return resp;
			}
			}
		} catch (Throwable th) {
			logger.error("error : ", th);
			resp = ControlResponse.constructFailResponse("error", th);
			return resp;
		} finally {
			// This runs after every return above and changes the returned object, so a success
			// such as code 0 with null content reaches the caller as "response 200 ok".
			if (resp.getResponseCode() >=0 && resp.getResposneContent() == null) {
				resp.setResposneContent("response 200 ok");
			}
		}
	}

	/**
	 * 判断该控制码的结果是否需要在管理节点汇总，目前始终返回false。
	 */
	private boolean isNeedRecordAtMnode(String controlCode)
	{
		
	
		if("pub_0001".equals(controlCode)||
		   "sub_0001".equals(controlCode)||		
		   "task_0003".equals(controlCode)||
		   "prop_0003".equals(controlCode)){	
			return false;
		}else{
			return false;
		}
	}
	/**
	 * Returns the handler's response in place of the passed one; only the no-handler case writes
	 * code -1 and its message into the passed resp.
	 */
	private ControlResponse handleMsg(ControlResponse resp , String controlCode) {

		if(StringUtils.isEmpty(controlCode)){
			resp = ControlResponse.constructFailResponse("ControlCode is null in request parameter.");
		}else{
			IAgentHandler handler = HandlerFactory.getInstance().getHandler(controlCode);
			if(handler != null){
				resp = handler.handMsg(request);
			}else{
				logger.error("not for hanlder : [{}] for this request", controlCode);
				resp.setResponseCode(-1);
				resp.setResposneContent("can not find this request controlCode : ["+controlCode+"]");
			}	
		}
		return resp;
	}

	/**
	 * Any one of four checks sends the request to local handling. For local node N1: to N1 gives
	 * true; from N2 to N3 without the notNeedRoute flag gives false; from N2 to N2 gives true.
	 */
	private boolean isNotNeedRoute(String localNodeId , ControlRequest request) {
		
		boolean flag = false;
		String from = request.getFromNode();
		String to = request.getToNode();
		//1.当to是本节点的.此处是最主要的判断预处理请求在本节点就可以处理掉了。
		if(localNodeId.equals(request.getToNode())){
			flag = true;
		}
		//2.from 和 to都为空，
		if(from == null && to == null){
			flag = true;
		 }
		// 3.管理集群的请求不需要管
		if(request.isNotNeedRoute()){
			flag = true;
		}
		//4.当to 和 from 相同的时候
		if(from != null && to != null && from.equals(to)){
			flag = true;
		 }
		return flag;
	}

}
