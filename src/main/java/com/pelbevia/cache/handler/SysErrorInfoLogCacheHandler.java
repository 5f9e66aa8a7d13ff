/*
 * Handles "bus_sys_error_log" elements carrying SystemMonitorData and reports them upward in a
 * control request whose code equals the event type. The request goes to the data's own "to" node
 * when that is set. Otherwise it goes to the management node, which is also written into the data
 * before serialization so the JSON carries the chosen target. Root senders drop the element. A
 * successful send removes it, and a failed send or an exception writes it back with state 0.
 */
package com.pelbevia.cache.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.cache.utils.CacheSender;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @description system monitor data cache process
 */
public class SysErrorInfoLogCacheHandler implements CacheEventHandler {
	private static final Logger logger = LoggerFactory
			.getLogger(SysErrorInfoLogCacheHandler.class);
	
	@Override
	public String getEventType() {
		return "bus_sys_error_log";
	}

	@Override
	public void handEvent(CacheElement ce) {
		try {
			SystemMonitorData smd = (SystemMonitorData) ce.getValue();			
			ControlRequest req = new ControlRequest();  
			// Reusing getEventType keeps the request code identical to the handler key.
			req.setControlCode(getEventType());
			req.setFromNode(MngAgent.getSysConfiger().getLocalNodeCode());
		    //monitor data managerNode H->AH->....M
			//report use to
		    req.setDataMngNodeId(smd.getMngNodeId());
		         //cache data locate in H,by cache-handler
				  if(StringUtils.isEmpty(smd.getTo())){
					 // Example: with an empty to and mngNodeId "X", the request goes to "X" and
					 // the serialized errorMsg shows to as "X".
					 req.setToNode(smd.getMngNodeId());
					 smd.setTo(smd.getMngNodeId());
				  }else{
				  //report to
				  req.setToNode(smd.getTo());
				  }
				  Map<String, Object> prop = new HashMap<String, Object>();
				  prop.put("errorMsg", JsonHelper.toJson(smd));
				  req.setProperties(prop);
		    // The root check comes after serialization, so on a root node smd.to may already be
		    // filled in before the element is dropped.
		    CacheSender sender= CacheContext.getInstance().getSender();
		    //ROOT NODE ,NO NEED REPORT
		    if(sender.isRoot()){
		    	CacheContext.getInstance().removeElement(ce.getKey());
		    	return;
		    }
			boolean b = sender.send(req);
			if (b) {
				CacheContext.getInstance().removeElement(ce.getKey());
				logger.debug("cache the monitor data nodeId[{}],source[{}],objectId[{}],monitorType[{}],mngNodeId[{}],to[{}],errorMsg[{}]  to report success!",
						smd.getNodeId(), smd.getSource(),smd.getMoniObjectId(),smd.getMonitorType(), smd.getMngNodeId(), smd.getTo(), smd.getErrorMsg());
			} else {
				ce.setMsgState(0);
				CacheContext.getInstance().updateToQueue(ce);
				logger.debug("cache the monitor data nodeId[{}],source[{}],objectId[{}],monitorType[{}],mngNodeId[{}],to[{}],errorMsg[{}]  to report fail!",
						smd.getNodeId(), smd.getSource(),smd.getMoniObjectId(),smd.getMonitorType(), smd.getMngNodeId(), smd.getTo(), smd.getErrorMsg());
			}
		} catch (Exception e) {
			logger.error("error :", e);
			// 可能 失败了 将消息的错误状态再次改回去
			ce.setMsgState(0);
			CacheContext.getInstance().updateToQueue(ce);
		}
	}

}
