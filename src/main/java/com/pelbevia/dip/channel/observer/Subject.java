/*
 * Runs as a background thread that listens for TLQ receipt messages and forwards each handled
 * receipt to observers. run first waits for the two cached-message handler beans and registers
 * them as the only observers. It then resolves this node's TLQ address from the route tree and
 * loops calling ReceiptHandler until stopSubject sets the stop flag. Any exception restarts the
 * whole sequence after five seconds, including the bean lookup and observer registration.
 */
package com.pelbevia.dip.channel.observer;

import com.pelbevia.context.DxpContext;
import com.pelbevia.dbmsg.handler.CachedMsgRouterHandler;
import com.pelbevia.dbmsg.handler.CachedMsgSendHandler;
import com.pelbevia.dip.channel.beans.TLQReceiptInfo;
import com.pelbevia.dip.channel.cons.TaskType;
import com.pelbevia.dip.channel.receipt.ReceiptHandler;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.ftp.util.FtpFileUtils;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回执消息实现监听队列监听<br/>
 * 接收到消息  通知订阅者
 *
 */
public class Subject extends ISubject 
	implements Runnable{
	
	private Logger logger  = LoggerFactory.getLogger(Subject.class);
	/**
	 * 线程停止变量
	 */
	protected volatile boolean stop=false;
	
	public Subject() {}
	
	@Override
	public void run() {
		while (true) {
			try {
				
				CachedMsgSendHandler cachedMsgSendHandler = null;
				CachedMsgRouterHandler cachedMsgRouterHandler = null;
				// Retries every ten seconds while the bean lookup throws, until both handlers are
				// available.
				while (true) {// 等待处理器可用
					try {
						cachedMsgSendHandler = (CachedMsgSendHandler) DxpContext.getBean("cachedMsgSendHandler");
						cachedMsgRouterHandler = (CachedMsgRouterHandler) DxpContext.getBean("cachedMsgRouterHandler");
					} catch (Exception e) {
						Thread.sleep(10*1000L);
					}
					if (cachedMsgSendHandler != null && cachedMsgRouterHandler != null) {
						break;
					}
				}
				// Clearing first keeps a restart after an error from registering the same handlers
				// twice.
				vector.clear();
				addObserver(cachedMsgSendHandler);
				addObserver(cachedMsgRouterHandler);
				
				String nodeId = null;
				String ip = null;
				int port=-1;
				// A missing route tree, local node or TLQ IP each causes a ten-second wait and a
				// retry that starts again from the bean lookup.
				ManagerRouteTree tree=RouteTreeConext.getInstance().getManagerRouteTree();
				if(tree == null){
					Thread.sleep(10*1000);
					continue;
				}

				nodeId = MngAgent.getSysConfiger().getLocalNodeCode(); 
				RouteNode routeNode=tree.findById(nodeId);
				if(routeNode == null){
					logger.debug("RouteNode is null!");
					Thread.sleep(10*1000);
					continue;
				}
				
				ip = routeNode.findIp(ServerChannalEnmu.TLQ.toString(), MngAgent.getSysConfiger().getLocalServerId());
				if(StringUtil.isEmptyStr(ip)){
					logger.debug("Ip is null!");
					Thread.sleep(10*1000);
					continue;
				}
				
				port = routeNode.findChannalPortByServerIP(ip, ServerChannalEnmu.TLQ.name());//获取端口
				
				TLQReceiptInfo tlqReceiptInfo = new TLQReceiptInfo(ip, port, MngAgent.getSysConfiger().getTlqReceiptReceiveQcuName(), MngAgent.getSysConfiger().getTlqReceiptReceiveQueueName(),"",FtpFileUtils.getTlqFileState());
				while(!stop){
					// A positive return means a receipt was handled; the event then copies the
					// fields held by the same tlqReceiptInfo object that was passed in.
					int sign = ReceiptHandler.getInstance().handleReceipt(tlqReceiptInfo,TaskType.RECEIPTRECEIVE.getValue());
					if(sign > 0){
						ObserverEvent observerEvent = new ObserverEvent();
						observerEvent.setFrom(tlqReceiptInfo.getFrom());
						observerEvent.setTo(tlqReceiptInfo.getTo());
						observerEvent.setType(tlqReceiptInfo.getType());
						observerEvent.setPropId(tlqReceiptInfo.getPropId());
						observerEvent.setSubId(tlqReceiptInfo.getSubId());
						observerEvent.setMsgId(tlqReceiptInfo.getMsgId());
						observerEvent.setIndication(tlqReceiptInfo.getOperateState());
						observerEvent.setNodeId(tlqReceiptInfo.getNodeId());
						super.nodifyObservers(observerEvent);
					}
				}
				// Reached only after stopSubject; returning ends the thread instead of restarting
				// the outer loop.
				logger.warn("Receipt Listener Stopped!");
				return;
			} catch (Exception e) {
				try {
					Thread.sleep(5*1000L);
				} catch (InterruptedException e1) {
					logger.error("error",e1);
				}
				logger.error("receipt thread is error:", e);
			}
		}
	}
	
	/**
	 * 停止
	 */
	public void stopSubject(){
		stop=true;
	}
}
