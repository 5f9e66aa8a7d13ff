/*
 * Answers a monitoring request by reading a JSON array of flow ids from the "flowIds" property and
 * pairing, for each non-empty id, the send and receive metadata that ProcessMetaManager returns
 * for it. The pairs are keyed by the id string and sent back as JSON content. Any exception gives
 * response code -1 with the exception as content.
 */
package com.pelbevia.dip.mng.handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.schedule.metaManager.ProcessMetaManager;
import com.pelbevia.dip.schedule.metaManager.meta.receive.ProcessReceiveProxy;
import com.pelbevia.dip.schedule.metaManager.meta.send.ProcessSendProxy;
import com.pelbevia.dip.util.JsonHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @说明 查看流程状态。
 * 
 */
public class ProcessMonitorHandler implements IAgentHandler {
	private static Logger logger = LoggerFactory
			.getLogger(ProcessMonitorHandler.class);

	@Override
	public String getHandlerCode() {
		return "processMonitor";
	}
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse response = new ControlResponse();
		try {
			Map<String, Object> prop = request.getProperties();
			String flowIds = (String) prop.get("flowIds");
			// A missing or empty "flowIds" returns the new response with nothing set.
			if(StringUtils.isEmpty(flowIds)){
				return response;
			}
			Gson gson = new Gson();
			List<String> propIdList = gson.fromJson(flowIds, new TypeToken<List<String>>() {
			}.getType());
			Map<String,ProcessMetaManager.ProcessMananger> propMap = new HashMap<String, ProcessMetaManager.ProcessMananger>();
			for(String flowId:propIdList){
				if(StringUtils.isNotEmpty(flowId)){
					// An id such as "p1;s2" gives flow "p1" and sub id "s2". A plain "p1" leaves
					// subId null, and any parts after the second are ignored.
					String[] arr = flowId.split(";");
					String propId = arr[0];
					String subId = null;
					if(arr.length >= 2){
						subId = arr[1];
					}
					ProcessSendProxy sendProxy = ProcessMetaManager.getSendMeta(propId);
					ProcessReceiveProxy rcvProxy = ProcessMetaManager.getReceiveMeta(propId,subId);
					ProcessMetaManager.ProcessMananger pm = new ProcessMetaManager.ProcessMananger();
					pm.setSendProxy(sendProxy);
					pm.setRcvProxy(rcvProxy);
					// The map key is the whole original string, including any ";sub" part.
					propMap.put(flowId, pm);
				}
			}
			response.setResposneContent(JsonHelper.toJson(propMap));
			return response;
		} catch (Exception e) {
			logger.error("error : ", e);
			response.setResponseCode(-1);
			response.setResposneContent(e);
			return response;
		}
	}
}
