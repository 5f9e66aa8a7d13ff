/*
 * Wraps a received TLQ message in a RouterTask and stores it in the cache as a "retran" system
 * element. Errors are logged and not rethrown, so callers never see a failure.
 */
package com.pelbevia.dip.protocol;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.router.task.RouterTask;
import com.pelbevia.tlq.base.TlqMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlqMsgTransportHandler {
	
	private static final Logger logger =  LoggerFactory.getLogger(TlqMsgTransportHandler.class);
	public void transport(TlqMessage msgInfo){
		try{
			// Queue the message as a retransmission task
			RouterTask reTranTask = new RouterTask(msgInfo);
			CacheContext.getInstance().cacheSystemElement(new CacheElement(reTranTask,"retran"));
		}catch(Exception e){
			logger.error("errpr",e);
		}
	}
}
