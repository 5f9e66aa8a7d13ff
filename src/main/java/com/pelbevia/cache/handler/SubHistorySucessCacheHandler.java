/*
 * Handles "sucessSubHistory" elements whose value is a subscription id string. The id is reported
 * in a "bus_sucess_SubHistory" request from the local node to the configured management node,
 * which is also set as the data management node. Root senders drop the element. A successful send
 * removes it, and a failed send or an exception writes it back with state 0.
 */
package com.pelbevia.cache.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.cache.utils.CacheSender;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.server.MngAgent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @description sucessSubHistory 消息处理器
 */
public class SubHistorySucessCacheHandler implements CacheEventHandler {
	private static final Logger logger = LoggerFactory
			.getLogger(SubHistorySucessCacheHandler.class);
	@Override
	public String getEventType() {
		return "sucessSubHistory";
	}

	@Override
	public void handEvent(CacheElement ce) {
		try {
			// A value that is not a String throws ClassCastException and takes the catch path, so
			// the element is kept with state 0.
			String subId = (String) ce.getValue();
			Map<String, Object> prop = new HashMap<String, Object>();
			prop.put("subId", subId);

			ControlRequest req = new ControlRequest();
			req.setControlCode("bus_sucess_SubHistory");
			
			req.setFromNode(MngAgent.getSysConfiger().getLocalNodeCode());
			// 发送给管理节点
			req.setToNode(MngAgent.getSysConfiger().getMngNodeCode());
			req.setDataMngNodeId(MngAgent.getSysConfiger().getMngNodeCode());
			req.addAll(prop);
			CacheSender sender=CacheContext.getInstance().getSender();
			if(sender.isRoot()){
				CacheContext.getInstance().removeElement(ce.getKey());
				return;
			}
			boolean b = sender.send(req);
			if (b) {
				CacheContext.getInstance().removeElement(ce.getKey());
			} else {
				ce.setMsgState(0);
				CacheContext.getInstance().updateToQueue(ce);
			}
		} catch (Exception e) {
			logger.error("error :", e);
			// 可能 失败了 将消息的错误状态再次改回去
			ce.setMsgState(0);
			CacheContext.getInstance().updateToQueue(ce);
		}
	}

}
