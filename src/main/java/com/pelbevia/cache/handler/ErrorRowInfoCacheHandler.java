/*
 * Handles "err_row_info" cache elements by wrapping the ErrorDataMsgInfo payload as JSON in a
 * "bus_error_data_info" control request, sent from the payload's node to its management node. On a
 * root sender the element is dropped. A successful send removes it, and a failed send or any
 * exception writes it back with state 0.
 */
package com.pelbevia.cache.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.cache.utils.CacheSender;
import com.pelbevia.dip.message.ErrorDataMsgInfo;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.util.JsonHelper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @description err_row_info 消息处理器
 */
public class ErrorRowInfoCacheHandler implements CacheEventHandler {
	private static final Logger logger = LoggerFactory
			.getLogger(ErrorRowInfoCacheHandler.class);
	
	@Override
	public String getEventType() {
		return "err_row_info";
	}

	@Override
	public void handEvent(CacheElement ce) {
		try {
			// A payload of another type throws ClassCastException, which the catch turns into a
			// state-0 write-back.
			ErrorDataMsgInfo error = (ErrorDataMsgInfo) ce.getValue();
			Map<String,Object> prop=new HashMap<String, Object>();
			prop.put("errorMsg", JsonHelper.toJson(error));
			
			ControlRequest req = new ControlRequest();
			req.setControlCode("bus_error_data_info");			
			//此处需要切换以下下级节点
			req.setFromNode(error.getNodeId());
			//错误数据上传 ，发送给开始管理节点
			req.setToNode(error.getMngNodeId());
			req.addAll(prop);
			CacheSender sender=CacheContext.getInstance().getSender();
			if(sender.isRoot()){
				//根节点，直接丢弃
				CacheContext.getInstance().removeElement(ce.getKey());
				return;
			}
			boolean b = sender.send(req);
			if (b) {
				CacheContext.getInstance().removeElement(ce.getKey());
			} else {
				// State 0 and updateToQueue put the element back in the cache instead of losing
				// it.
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
