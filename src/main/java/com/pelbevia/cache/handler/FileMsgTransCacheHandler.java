/*
 * Handles "filetran" elements, the relay step of a file transfer. The file is downloaded over FTP
 * from the destination node's TLQ address, then cached again as a new "sendMsg" system element so
 * it is sent on. A missing route tree, an unknown node or an empty IP returns and leaves the
 * element as is. A failed download writes it back with state 0.
 */
package com.pelbevia.cache.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.FileMsg;
import com.pelbevia.ftp.FtpContext;
import com.pelbevia.ftp.client.FtpClientUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @description filetran 消息处理器
 */
public class FileMsgTransCacheHandler implements CacheEventHandler {
	private static final Logger logger = LoggerFactory.getLogger(FileMsgTransCacheHandler.class);
	
	@Override
	public String getEventType() {
		return "filetran";
	}

	@Override
	public void handEvent(CacheElement ce) {
		try {
			// Checked first because findById is called on this tree; a null tree returns before
			// the payload is read.
			ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
			if(tree ==null){
				logger.warn("managerRouteTree is null.");
				return;
			}
			FileMsg fm = (FileMsg) ce.getValue();
			fm.setAsync("false");// 同步
			String  destNodeId=fm.getDestNodeId();
			//找节点
			RouteNode rn=tree.findById(destNodeId);
			if(rn==null){
				logger.warn("route node not found:[{}]", destNodeId);
				return;
			}
			//找ip
			String ip =rn.findIp(ServerChannalEnmu.TLQ.toString());//文件消息统一走tlq
			if(StringUtil.isEmptyStr(ip)){
				logger.warn("ip is null!");
				return;
			}
			// The element leaves the queue only after the download succeeds; a failed load is put
			// back in the queue for a retry.
			logger.info("start load a file form :Ip[{}] ,name:[{}] from transport to dest:[{}]",
					ip,fm.getName(),fm.getDestNodeId());
			boolean b =FtpClientUtils.loadFile(ip, FtpContext.getInstance().getFtpPort(), fm);
			if(b){
				// The original element is removed first. The same FileMsg, with delete and remove
				// set to "false", is then wrapped in a new CacheElement marked "sendMsg".
				CacheContext.getInstance().removeFromQueue(ce.getKey());
			  //表示文件下载 完成 需要重新发送filemsg 
				//转发不删除源文件
				fm.setDelete("false");
				fm.setRemove("false");
			  CacheContext.getInstance().cacheSystemElement(new CacheElement(fm,"sendMsg"));//同时更新数据库.
			}else{
				ce.setMsgState(0);
				CacheContext.getInstance().updateToQueue(ce);
			}
		} catch (Exception e) {
			// 不要删除缓存
			logger.error("errpor:", e);
		}
	}

}
