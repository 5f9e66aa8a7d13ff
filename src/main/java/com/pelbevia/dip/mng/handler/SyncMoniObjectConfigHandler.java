/*
 * Handles the bus_sync_moniconf message by applying monitored-object configuration changes from
 * the moniconfMsg JSON. Every receiving node persists the configurations through the platform
 * tool. Only the node whose id matches destNodeId, ignoring case, also reschedules the matching
 * monitor tasks. A local node missing from the route tree, or any other exception, gives code -1
 * with the message.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.beans.MoniObjectConf;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.moni.PlatformJobContext;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncMoniObjectConfigHandler implements IAgentHandler {

	private static final Logger logger = LoggerFactory.getLogger(SyncMoniObjectConfigHandler.class);
	
	@Override
	public String getHandlerCode() {
		return "bus_sync_moniconf";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp=new ControlResponse();
		try {
			RouteNode local=RouteTreeConext.getInstance().getManagerRouteTree().findById(MngAgent.getSysConfiger().getLocalNodeCode());
			if(local == null)
				throw new Exception("not found local node in router tree");
			String destNodeId=(String) request.getProperties().get("destNodeId");
			String opType=(String) request.getProperties().get("opType");
			operaterMoniconf(request.getProperties(), opType);
			if(local.nodeInfo.selfId.equalsIgnoreCase(destNodeId)){
				doReschedulJob(request.getProperties());
			}
			return resp;
		} catch (Exception e) {
			logger.error("bus_sync_moniconf request error : ", e);
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
			return resp;
		}
	}

	/**
	 * For delete, each configuration is stored with active set to 0 rather than removed; an empty
	 * message does nothing.
	 */
	private void operaterMoniconf(Map<String, Object> prop,
			String opType) throws Exception {
		String moniconfMsg=(String)prop.get("moniconfMsg");
		if(StringUtils.isEmpty(moniconfMsg)){
			return;
		}
		List<MoniObjectConf> beans = new Gson().fromJson(moniconfMsg,new TypeToken<List<MoniObjectConf>>(){}.getType());
		if("delete".equalsIgnoreCase(opType)){
			for (MoniObjectConf conf:beans) {
				conf.setActive(0);
			}
		}
		MngAgent.getPlatformTool().updateMoniObjectConfs(beans);
	}

	private void doReschedulJob(Map<String, Object> prop){
		String moniconfMsg=(String)prop.get("moniconfMsg");
		if(StringUtils.isEmpty(moniconfMsg)){
			return;
		}
		// The JSON is parsed again here, giving beans separate from the ones persisted above, so
		// the delete flag must be applied again before rescheduling.
		List<MoniObjectConf> beans = new Gson().fromJson(moniconfMsg,new TypeToken<List<MoniObjectConf>>(){}.getType());
		Iterator<MoniObjectConf> it=beans.iterator();
		while(it.hasNext()){
			MoniObjectConf info=it.next();
			// Each entry is removed from the list as it is taken, leaving the parsed list empty
			// after the loop.
			it.remove();
			if("delete".equalsIgnoreCase((String) prop.get("opType"))) info.setActive(0);
			PlatformJobContext.getInstance().reScheduleMoniTask(info);
		}
	}
}
