/*
 * Answers nodeMonitor requests with the NodeMonitorComponent singleton serialized to JSON. Before
 * that, its local and management codes are overwritten from LocalNodeConfUtil when that
 * configuration is non-empty. Because the singleton itself is changed, the codes stay set for
 * later callers. Errors give -1 with the full stack trace text.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.channel.utils.LocalNodeConfUtil;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.moni.component.NodeMonitorComponent;
import com.pelbevia.dip.util.JsonHelper;

import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点资源信息
 */
public class NodeMonitorHandler implements IAgentHandler {
	private static final Logger logger = LoggerFactory.getLogger(NodeMonitorHandler.class);
	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			NodeMonitorComponent nmc = NodeMonitorComponent.getInstance();
            Map<String, String> map = LocalNodeConfUtil.getAllLocalConf();
            // A null or empty map leaves whatever codes the singleton already holds.
            if (map != null && map.size() > 0) {
            	
            	nmc.setLocalCode(map.get("localCode"));
            	nmc.setMngCode(map.get("mngCode"));
            }
        	resp.setResposneContent(JsonHelper.toJson(nmc));
			return resp;
		} catch (Exception e) {
			logger.error("get schema info error : ", e);
			resp.setResponseCode(-1);
			resp.setResposneContent( ExceptionUtils.getFullStackTrace(e));
			return resp;
		}
		
	}

	@Override
	public String getHandlerCode() {
		return "nodeMonitor";
	}

}
