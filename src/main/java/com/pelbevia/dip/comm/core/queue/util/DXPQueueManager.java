/*
 * Creates and looks up named blocking queues through a SimpleQueueManager. There are message
 * queues for MessageContext objects and task queues for Runnable objects. Both create methods are
 * idempotent: if a queue with the name exists it is returned unchanged, otherwise one is created.
 * The get methods call the create methods with the default size, so a lookup of an unknown name
 * creates a queue. A lazily built shared instance is available through getInstance, though the
 * public constructor also allows independent instances.
 */
package com.pelbevia.dip.comm.core.queue.util;

import com.pelbevia.dip.comm.commons.queue.QueueManager;
import com.pelbevia.dip.comm.commons.queue.exception.DXPQueueException;
import com.pelbevia.dip.comm.commons.queue.impl.SimpleQueueManager;
import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.core.data.ErrorCode;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public class DXPQueueManager {
	final Logger logger = Logger.getLogger(DXPQueueManager.class);
	private static DXPQueueManager dxpqueue=null;
	
	private QueueManager queuemanager=null;
	
	/**
	 * Synchronized so concurrent first calls build just one shared instance.
	 */
	public static synchronized DXPQueueManager getInstance(){
		if(dxpqueue==null){
			dxpqueue=new DXPQueueManager();
		}
		return dxpqueue;
	}

	public List<String> getQNames() {
		return queuemanager.getQNames();
	}
	
	public DXPQueueManager(){
		queuemanager = new SimpleQueueManager();
	}
	
	public void destroyQueue(String qName) throws DXPQueueException{
		logger.info("delete queue ["+qName+"]");
		queuemanager.deleteQueue(qName);
	}
	
	/**
	 * 创建消息传递队列
	 * @param qName 队列名称
	 * @param size 队列大小
	 * @throws DXPQueueException
	 */
	public BlockingQueue<MessageContext> createMessageContextQueue(String qName,int size) throws DXPQueueException{
		if(qName==null){
			logger.error("send queue can not be created! qName is null");
			throw new DXPQueueException(ErrorCode.ERROR_NULLQUEUENAME,"qName is null");
		}
		// Only zero is replaced by the default of 10000; other sizes pass through unchanged.
		if(size==0){
			size =QueueConstants.DEFAULTQUEUESIZE;
		}
		BlockingQueue<MessageContext> queue = null;
		queue=queuemanager.getQueue(qName);
		MessageContext messageContext = new MessageContext();
		// An existing queue is returned as is, even if it was created with a different size.
		if(queue == null){
			queue=queuemanager.createQueue(qName, messageContext, size);
			logger.info("send queue created! qname: ["+qName+"] ["+queue+"]");
		}

		return queue;
	}
	
	/**
	 * 创建消息处理服务队列
	 * @param qName 队列名称
	 * @param size 队列大小
	 * @throws DXPQueueException
	 */
	public BlockingQueue<Runnable> createRunnableQueue(String qName,int size)throws DXPQueueException{
		if(qName==null){
			logger.error("service queue can not be created! qName is null");
			throw new DXPQueueException(ErrorCode.ERROR_NULLQUEUENAME,"qName is null");
		}
		
		// As for message queues, only a size of zero is mapped to the default.
		if(size==0){
			size =QueueConstants.DEFAULTQUEUESIZE;
		}
		BlockingQueue<Runnable> queue = null;
		queue =queuemanager.getQueue(qName);
		Runnable runnable = null;
		// Also returns an existing queue unchanged, whatever size was requested.
		if(queue == null){
			queue= queuemanager.createQueue(qName, runnable, size);
			logger.info("service queue created! qname ["+qName+"] ["+queue+"]");
		}
		return queue;
	}
	public int getQueueSize(String qName) {
		try {
			if (queuemanager.getQueue(qName) == null) {
				// -1 means no queue has this name; a lookup exception is reported the same way.
				return -1;
			} else {
				return queuemanager.getQueue(qName).size();
			}
		} catch (DXPQueueException e) {
			logger.error(qName + " can not be found!");
			return -1;
		}
	}
	/**
	 * 获取消息传递队列（如果队列不存在，则按默认大小创建）
	 * @param qName 队列名称
	 * @throws DXPQueueException
	 */
	public BlockingQueue<MessageContext> getMessageContextQueue(String qName) throws DXPQueueException{
		// Creates the queue with the default size when it does not exist yet.
		return createMessageContextQueue(qName,QueueConstants.DEFAULTQUEUESIZE);
	}
	/**
	 * 获取消息处理服务队列（如果队列不存在，则按默认大小创建）
	 * @param qName 队列名称
	 * @throws DXPQueueException
	 */
	public BlockingQueue<Runnable> getRunnableQueue(String qName)throws DXPQueueException{
		return createRunnableQueue(qName,QueueConstants.DEFAULTQUEUESIZE);
	}
}
