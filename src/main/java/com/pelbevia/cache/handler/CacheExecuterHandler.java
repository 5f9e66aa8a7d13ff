/*
 * Rejection policy for a thread pool: when a rejected runnable is a CacheTask, its one unfinished
 * element, if there is one, goes to CacheContext as a system element. Rejected runnables of any
 * other type are ignored.
 */
package com.pelbevia.cache.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.cache.message.CacheTask;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheExecuterHandler implements RejectedExecutionHandler{
	private static final Logger logger  = LoggerFactory.getLogger(CacheExecuterHandler.class);
	//实现这个接口,隐藏线程池没有处理完的消息添加到内存队列
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		if(r instanceof CacheTask){
			CacheTask t=(CacheTask)r;
			// Only the element from getNotFinishedMsg is kept.
			CacheElement ce=t.getNotFinishedMsg();
			logger.info("load CacheTask to syscache..........");
			if(ce != null){
				CacheContext.getInstance().cacheSystemElement(t.getNotFinishedMsg());
			}
			t=null;//其它没处理完的信息丢失不再缓存。
		}
	}

}
