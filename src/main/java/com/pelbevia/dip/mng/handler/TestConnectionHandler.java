/*
 * Checks whether each exchange server of a destination node can be reached, for "link_test"
 * requests, and reports the result as an HTML fragment. The destination node comes from the
 * manager route tree. testConnection opens a JMXMP management client to each of its servers and
 * closes it at once. Each outcome adds a success or failure line under a header naming the node.
 * The response code is 0 only when no server failed, otherwise -1.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.beans.ExchangeServer;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.client.JMXMPContext;
import com.pelbevia.dip.mng.client.NodeAgentClient;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestConnectionHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory
			.getLogger(TestConnectionHandler.class);

	@Override
	public String getHandlerCode() {
		return "link_test";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		Map<String,Object> prop = request.getProperties();
		String destNodeId = (String) prop.get("destNodeId");
		ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
		RouteNode tn = mrt.findById(destNodeId);		
		 List<ExchangeServer> servers = tn.nodeInfo.getServers();
		 
		 String resposneContent = tn.nodeInfo.selfName+"的服务器连通状态:"+"<br/>";
		 List<String> serversContent = new ArrayList<String>();
		 
		 boolean flag = true;
		 for(ExchangeServer destServer : servers){
			try {
				// resp is reassigned on each pass, so the object finally returned is the last
				// server's response with its content replaced below. With no servers it stays the
				// fresh response, with only the header line and code 0.
				resp = testConnection(tn, destServer.getId(),request);
				String content = String.valueOf(resp.getResposneContent());
				// A server counts as failed when testConnection left content "Exception" or code
				// -1. Example: server A reachable and B not gives a success line for A, a failure
				// line for B, and final code -1.
				if("Exception".equals(content) || resp == null || (resp !=null && resp.getResponseCode() == -1)){
					String serverContent = destServer.getName()+":"+"连接失败"+"<br/>";
					serversContent.add(serverContent);
					flag = false;
					
				}else{
					String serverContent = destServer.getName()+":"+"连接成功"+"<br/>";
					serversContent.add(serverContent);
				}
				
			}catch (Throwable th) {
				logger.error("error : ", th);
				String serverContent = destServer.getName()+":"+"连接失败"+"<br/>";
				flag = false;
				serversContent.add(serverContent);
			}
		}
		 
		 for(String serverMsg:serversContent){
			 resposneContent = resposneContent + serverMsg;
		 }

		resp.setResposneContent(resposneContent);
		if(flag)
			resp.setResponseCode(0);
		else
			resp.setResponseCode(-1);
		
		return resp;
	}

	/**
	 * Sets code -1 when no client could be built, and also content "Exception" when building
	 * threw; otherwise the response is left as constructed. The client only proves the connection
	 * and is closed in finally, with close errors just logged.
	 */
	private ControlResponse testConnection(RouteNode routeNode,String serverId,ControlRequest req) {
		ControlResponse resp = new ControlResponse();
		NodeAgentClient client = null;
		try {
			client = JMXMPContext.buildNodeAgentClient(routeNode, serverId);
			if(client ==null)
				resp.setResponseCode(-1);
		} catch (Exception e) {
			logger.error(new StringBuilder().append("connect to destNodeServerId:[").append(serverId).append("] error :").toString(), e);
			resp.setResponseCode(-1);
			resp.setResposneContent("Exception");
		}finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					logger.error("error : ", e);
				}
			}
		}
		return resp;
	}

}
