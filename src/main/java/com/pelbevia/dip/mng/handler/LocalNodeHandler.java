/*
 * Answers localNode_find requests with a map of the management node code under mngNodeId and this
 * node's code under localNodeId. Both values are read from the MngAgent system configuration.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取节点信息的controlServer的hand处理
 */
public class LocalNodeHandler implements IAgentHandler{
	@Override
	public String getHandlerCode() {
		return "localNode_find";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		ControlResponse response = new ControlResponse();
		Map<String,String> map = new HashMap<String,String>();
		map.put("mngNodeId", MngAgent.getSysConfiger().getMngNodeCode());
		map.put("localNodeId", MngAgent.getSysConfiger().getLocalNodeCode());
		// The map itself is set as the content, without JSON conversion.
		response.setResposneContent(map);
		return response;
	}
}
