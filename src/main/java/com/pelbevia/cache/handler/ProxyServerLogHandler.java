/*
 * Handles "plhand" elements carrying a ProxyServerLogModel. On a node of type "M" the log is first
 * inserted through ProxyUtils and the element is flagged indb. Root senders then drop the element.
 * Other nodes send it as a "bus_sync_proxy_server_log" request, removing it on success and writing
 * it back with state 0 on failure or exception.
 */
package com.pelbevia.cache.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.cache.utils.CacheSender;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.webservice.bean.ProxyServerLogModel;
import com.pelbevia.webservice.util.ProxyUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @description proxy server log 消息处理器
 */
public class ProxyServerLogHandler implements CacheEventHandler {
	private static final Logger logger = LoggerFactory
			.getLogger(ProxyServerLogHandler.class);
	
	@Override
	public String getEventType() {
		return "plhand";
	}

	@Override
	public void handEvent(CacheElement ce) {
		try {
			ProxyServerLogModel model = (ProxyServerLogModel) ce.getValue();
			CacheSender sender= CacheContext.getInstance().getSender();
			// The node type is compared ignoring case, so "m" also matches.
			if("M".equalsIgnoreCase(sender.getNodeType())&&!ce.isIndb()){
				// 先插入m节点
				ProxyUtils.insertLogModel(model);
				ce.setIndb(true);
				// The indb flag is stored before sending, so if this element is handled again
				// after a failed send, the insert is skipped.
				CacheContext.getInstance().updateToQueue(ce);
			}
			if(sender.isRoot()){
				CacheContext.getInstance().removeFromQueue(ce.getKey());
				return;
			}
		   boolean b = SendProxyLog(model,sender);
			if (b) {
				CacheContext.getInstance().removeFromQueue(ce.getKey());
			} else {
				//隐藏为 未发送状态
				ce.setMsgState(0);
				CacheContext.getInstance().updateToQueue(ce);
			}
		} catch (Exception e) {
			logger.error("error : ", e);
			// 可能 失败了 将消息的错误状态再次改回去
			ce.setMsgState(0);
			CacheContext.getInstance().updateToQueue(ce);
		}
	}
	
	private boolean SendProxyLog(ProxyServerLogModel model,CacheSender sender) {			
		ControlRequest req = new ControlRequest();
		Map<String, Object> prop = new HashMap<String, Object>();
		prop.put("plogMsg", JsonHelper.toJson(model));
		req.setControlCode("bus_sync_proxy_server_log");
		req.setProperties(prop);
		return sender.send(req);
	}

}
