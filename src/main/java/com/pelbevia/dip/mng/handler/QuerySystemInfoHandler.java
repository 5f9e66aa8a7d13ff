/*
 * Answers a system information query by checking that the local node exists in the manager route
 * tree and then returning NodeManager.qrySysInfo's response, or code -1 with the message on any
 * error.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.manager.NodeManager;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuerySystemInfoHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory.getLogger(QuerySystemInfoHandler.class);
	@Override
	public String getHandlerCode() {
		return "bus_query_sysinfo";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			RouteNode local = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
			// No destNodeId is checked, so any node that holds the local entry in its route tree
			// answers the request.
			if(local == null) {
				throw new Exception("not found local node in router tree");
			}
			resp = NodeManager.qrySysInfo();
		} catch (Exception e) {
			logger.error("query sysinfo error : ",e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
			return resp;
		}
		return resp;
	}

}
