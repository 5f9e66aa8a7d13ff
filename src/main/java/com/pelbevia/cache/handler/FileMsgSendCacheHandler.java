/*
 * Handles cache elements of type sendMsg. It reads the FileMsg stored as the element's value and
 * builds a destination that carries only that message's destination node id. It hands both to the
 * fileprotocol bean, then removes the element from the cache queue by its key.
 */
package com.pelbevia.cache.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.context.DxpContext;
import com.pelbevia.dip.beans.TDipPropDestnode;
import com.pelbevia.dip.protocol.TongFileProtocolHanlder;
import com.pelbevia.ftp.FileMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @description sendMsg 消息处理器：把文件消息交给文件协议(fileprotocol)发往目的节点
 */
public class FileMsgSendCacheHandler implements CacheEventHandler {
	private static final Logger logger = LoggerFactory.getLogger(FileMsgSendCacheHandler.class);

	@Override
	public String getEventType() {
		return "sendMsg";
	}

	@Override
	public void handEvent(CacheElement ce) {
		try {
			FileMsg fm = (FileMsg) ce.getValue();
			TDipPropDestnode dest = new TDipPropDestnode();
			dest.setDestNodeId(fm.getDestNodeId());
			logger.info("send a file msg :[{}] to dest:[{}]", fm.getName(), fm.getDestNodeId());
			TongFileProtocolHanlder tp = (TongFileProtocolHanlder) DxpContext.getBean("fileprotocol");
			tp.sendFile(fm, dest, null);
			// Reached only when sendFile returns normally. Any exception before this point,
			// including a failed cast of the value, is logged below and the element stays queued.
			CacheContext.getInstance().removeFromQueue(ce.getKey());
		} catch (Exception e) {
			logger.error("error:", e);
		}
	}

}
