/*
 * Handles "bus_sub_history_data" control requests by passing the pubId and subId request
 * properties to PubJobUtils.subHistroyData. This happens only after the local node is found in the
 * management route tree. A missing local node, a missing id or any exception yields a -1 reply
 * with a message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.schedule.PubJobUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubHistoryDataHandler implements IAgentHandler {
	private static final Logger logger = LoggerFactory.getLogger(SubHistoryDataHandler.class);

	@Override
	public String getHandlerCode() {
		return "bus_sub_history_data";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		Map<String, Object> reqParma = request.getProperties();
		try {
			RouteNode localNode = RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
			// The local node is only checked for presence and is not used further.
			if (localNode == null) {
				resp.setResponseCode(-1);
				resp.setResposneContent("not found local node in the router tree,please checked platform.properties config is ok???");
				return resp;
			}
			
			String pubId = (String) reqParma.get("pubId");
			String subId = (String) reqParma.get("subId");
			// StringUtils treats null and "" alike, so both ids must be non-empty before the call
			// is made.
			if(StringUtils.isNotEmpty(pubId) && StringUtils.isNotEmpty(subId)){
				PubJobUtils.subHistroyData(pubId, subId);
			}
			else {
				resp.setResponseCode(-1);
				resp.setResposneContent("pubId and subId will not be null");
			}
		} catch (Exception e) {
			logger.error("error : ", e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
		}
		return resp;
	}
}
