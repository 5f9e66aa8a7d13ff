/*
 * Answers a queue-manager query, but only on the node named by destNodeId. tlqCode selects whether
 * TLQ72Manager lists all queues or all send-connection details; any other node or code gets the
 * default response.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlCodes;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.manager.tlq72.TLQ72Manager;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryTlqInfoHandler implements IAgentHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(QueryTlqInfoHandler.class);

	@Override
	public String getHandlerCode() {
		
		return  "bus_query_tlqinfo";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			RouteNode local = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
			// A local node missing from the route tree is reported as an error with code -1 rather
			// than skipped.
			if(local == null) {
				throw new Exception("not found local node in router tree");
			}
			String destNodeId = (String)request.getProperties().get("destNodeId");
			String tlqCode = (String)request.getProperties().get("tlqCode");
			// The node id and tlqCode are both compared ignoring case; a null tlqCode on the
			// target node throws and comes back as code -1.
			if(local.nodeInfo.selfId.equalsIgnoreCase(destNodeId)){
				if(tlqCode.equalsIgnoreCase(ControlCodes.TLQ.QUEUE_QUERY.getCode()))
					resp = TLQ72Manager.queryAllQueues();
				
				if(tlqCode.equalsIgnoreCase(ControlCodes.TLQ.CONN_QUERY.getCode()))
					resp = TLQ72Manager.queryAllSndConnInfos();
				
			}
		} catch (Exception e) {
			logger.error("query tlq info error : ",e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
			return resp;
		}
		return resp;
	}


}
