/*
 * Handles "fmsg" elements by downloading the described file over FTP from the destination node's
 * TLQ address. The destination is looked up in the manager route tree. An unknown node or an empty
 * IP returns and leaves the element untouched. A failed download writes the element back with
 * state 0, and only a successful download removes it from the queue.
 */
package com.pelbevia.cache.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.FtpContext;
import com.pelbevia.ftp.client.FtpClientUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @description FileMsg 消息处理器
 */
public class FileMsgCacheHandler implements CacheEventHandler {
	private static final Logger logger = LoggerFactory.getLogger(FileMsgCacheHandler.class);
	
	@Override
	public String getEventType() {
		return "fmsg";
	}

	@Override
	public void handEvent(CacheElement ce) {
		try {
			FileMsg fm = (FileMsg) ce.getValue();
			// Sets synchronous mode on the FileMsg before it goes to FtpClientUtils.loadFile.
			fm.setAsync("false");// 同步
			String  destNodeId=fm.getDestNodeId();
			//先根据node判断是否有此节点
			RouteNode rn=RouteTreeConext.getInstance().getManagerRouteTree().findById(destNodeId);
			if(rn == null){
				return;
			}
			String ip = rn.findIp(ServerChannalEnmu.TLQ.toString());// 文件消息统一走tlq
			if (StringUtil.isEmptyStr(ip)) {
				logger.warn("Ip is null!");
				return;
			}
			logger.info("start load a file form :Ip[{}] ,name:[{}]", ip,
					fm.getName());
			if (!FtpClientUtils.loadFile(ip, FtpContext.getInstance().getFtpPort(),fm)) {
				logger.warn("load file failed :Ip[{}] ,name:[{}]", ip, fm.getName());
				ce.setMsgState(0);
				CacheContext.getInstance().updateToQueue(ce);
				return;
			}
			// Reached only if loadFile succeeded; a failed load is put back in the queue for a
			// retry.
			CacheContext.getInstance().removeFromQueue(ce.getKey());// 不该在存在缓存中
		} catch (Exception e) {
			// An exception is only logged; the element is neither removed nor rewritten.
			logger.error("error:",e);
		}
	}

}
