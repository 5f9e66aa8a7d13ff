/*
 * Sends messages over cached physical channels, manages named runnable queues in the shared
 * DXPQueueManager, and completes pending calls when their responses arrive. The invokeContext map
 * comes from the constructor and is shared with whatever code adds entries to it. For each
 * response, messageEvent removes the entry for its DXPID, stores the response and counts down the
 * entry's latch, which wakes any thread awaiting it.
 */
package com.pelbevia.dip.comm.core;

import com.pelbevia.dip.comm.commons.DXPException;
import com.pelbevia.dip.comm.commons.MessageType;
import com.pelbevia.dip.comm.commons.config.ServerMeta;
import com.pelbevia.dip.comm.commons.queue.exception.DXPQueueException;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.core.data.ErrorCode;
import com.pelbevia.dip.comm.core.physical.PhysicalChannel;
import com.pelbevia.dip.comm.core.physical.PhysicalChannelContext;
import com.pelbevia.dip.comm.core.queue.util.DXPQueueManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ClientAssist{

	final Logger logger = Logger.getLogger(ClientAssist.class);
	
	/**
	 * Cache of physical channels keyed by ServerMeta; getPhysicalChannel delegates to it.
	 */
	public PhysicalChannelContext pccache =null;
	
	/**
	 * Capacity passed for every queue created here.
	 */
	private final int DEFAULTQUEUESIZE = 10000;
	
	/**
	 * 异步消息状态表
	 */
	private ConcurrentHashMap<String, MessageInvokeContext> invokeContext = null;
	
	public ClientAssist(PhysicalChannelContext pccache, ConcurrentHashMap<String,MessageInvokeContext> invokeContext){
		this.pccache = pccache;
		this.invokeContext = invokeContext;		
	}	
	
	/**
	 * Queue names are the given id plus a fixed suffix, so deleting "abc" destroys "abcRequest",
	 * which matches what createRequestQueue("abc") made. Failures are only logged.
	 */
	public void deleteRequestQueue(String queueid){
		
		DXPQueueManager dxpqueuemanager = DXPQueueManager.getInstance();
		
		try {
			if(dxpqueuemanager!=null)
				dxpqueuemanager.destroyQueue(queueid+"Request");
			else
				logger.error("deleteRequestQueue dxpqueuemanager error!");
		} 
		catch (DXPQueueException ex) 
		{
			logger.error("deleteRequestQueue destroyQueue error! " + queueid);
		}			
	}
	
	/**
	 * Counterpart for queues made by createResponseQueue; it destroys the id plus "Response".
	 */
	public void deleteResponseQueue(String queueid){	
		
		DXPQueueManager dxpqueuemanager = DXPQueueManager.getInstance();
		
		try {
			if(dxpqueuemanager!=null)
				dxpqueuemanager.destroyQueue(queueid+"Response");
			else
				logger.error("deleteResponseQueue dxpqueuemanager error!");
		} 
		catch (DXPQueueException ex) 
		{
			logger.error("deleteResponseQueue destroyQueue error! " + queueid);
		}			
	}	

	/**
	 * Returns null when the manager is unavailable or creation throws, so callers must check the
	 * result.
	 */
	public BlockingQueue<Runnable> createRequestQueue(String name){
		
		BlockingQueue<Runnable> requestQueue = null;
		
		DXPQueueManager dxpqueuemanager = DXPQueueManager.getInstance();
		
		try 
		{
			if(dxpqueuemanager!=null)
				requestQueue = dxpqueuemanager.createRunnableQueue(name+"Request", DEFAULTQUEUESIZE);
			else
			{
				logger.error("createRequestQueue get dxpqueuemanager error!");	
				return null;
			}
		} 
		catch (DXPQueueException ex) 
		{
			logger.error("createRequestQueue error!  name===" + name);
			ex.printStackTrace();
			return null;
		}
		return requestQueue;
	}
	
	public BlockingQueue<Runnable> createResponseQueue(String name){
		
		BlockingQueue<Runnable>	responseQueue = null;	
		
		DXPQueueManager dxpqueuemanager = DXPQueueManager.getInstance();
		
		try 
		{
			if(dxpqueuemanager!=null)
				responseQueue = dxpqueuemanager.createRunnableQueue(name+"Response", DEFAULTQUEUESIZE);
			else
			{
				logger.error("createResponseQueue get dxpqueuemanager error!");	
				return null;
			}
		} 
		catch (DXPQueueException ex) 
		{
			logger.error("createResponseQueue error!  name===" + name);
			ex.printStackTrace();
			return null;
		}
		
		return responseQueue;
		
	}

	/**
	 * 发送远程消息
	 * 
	 * @param mc
	 *            消息
	 * @throws DXPException
	 */
	public void sendRemoteMessage(MessageContext mc)
			throws DXPException {
		// Receiver metadata is required because it is the key used to look up the physical
		// channel.
		if (mc.getReceiverServerMeta() == null) {
			throw new DXPException(ErrorCode.ERR_NULL, "sendName is null.");
		}
		// 判断物理通道是否创建
		PhysicalChannel pc = this.getPhysicalChannel(mc.getReceiverServerMeta());
		if (pc != null) {
			// A channel that exists but is disconnected is not reconnected here; the send fails
			// with ERROR_CONNECT.
			if (pc.getConnectStatus()) {
				pc.sendBuffer(mc);
			} else {
				logger.error("physical channel is not connected, "
						+ "cannot send message(" + "src="
						+ mc.getSenderName() + " dest="
						+ mc.getReceiverName() + " messageid="
						+ mc.getDXPID());
				throw new DXPException(ErrorCode.ERROR_CONNECT, "physical channel disconnect!");
			}
		} else {
			logger.error("Establish physical channel failed!");
			throw new DXPException(ErrorCode.ERROR_CONNECT, "Establish physical channel failed!");
		}

	}
	
	public PhysicalChannel getPhysicalChannel(ServerMeta sm) {
		// Any exception from the cache is logged and turned into null, which sendRemoteMessage
		// reports as a failed channel setup.
		try {
			return pccache.getPhysicalChannel(sm);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * 消息收发事件
	 * 
	 * @param mc
	 *            消息
	 */
	public void messageEvent(MessageContext mc) throws DXPException {
		// 判断Message是否合法
		if (mc == null) {
			logger.debug("message: messageEvent method, mc is null!");
			return;
		} else if (mc.getType() == MessageType.Request) { 
			return;
		} else if (mc.getType() == MessageType.Response) {
			MessageInvokeContext mic = null;
			if(invokeContext != null)
				mic = invokeContext.remove(mc.getDXPID());

			if( mic == null || mic.getSync() == null)
				return;

			// The response is stored before countDown so the woken thread finds it when it reads
			// the context.
			mic.setResponseMessageContext(mc);
			mic.getSync().countDown();

		} else {
			logger.error(" Illegal message type.");
		}
	}
	
}
