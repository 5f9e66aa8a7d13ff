/*
 * Applies a monitored-object state change sent from another node. The hisMsg JSON becomes a
 * MoniObjectState: insert stores or updates it, and delete marks the object's monitor as OK. The
 * same state and opType are then passed to the parent via HeatBeatMonitor. Exceptions give code -1
 * with their message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.moni.task.HeatBeatMonitor;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SyncHistoryStateHandler implements IAgentHandler {

	@Override
	public String getHandlerCode() {
		return "bus_sync_hiso";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp=new ControlResponse();
		try {
			Map<String,Object> prop=request.getProperties();
			String msg=(String) prop.get("hisMsg");
			String opType=(String) prop.get("opType");
			// An empty message returns the default response without notifying the parent.
			if(StringUtils.isEmpty(msg)){
				return resp;
			}
			MoniObjectState state=JsonHelper.fromJson(msg, MoniObjectState.class);
			if("insert".equals(opType)){
				MngAgent.getPlatformTool().inserOrUpdateMoniObjectState(state);
			}
			if("delete".equals(opType)){
				MngAgent.getPlatformTool().notifyMonitorOk(state.getLogic_node_id(), state.getObject_id());
			}
			// notify parent
			HeatBeatMonitor.notifyParent(state, opType);
			return resp;
		} catch (Exception e) {
			resp.setResponseCode(-1);
			resp.setResposneContent(e.getMessage());
			return resp;
		}
	}
}
