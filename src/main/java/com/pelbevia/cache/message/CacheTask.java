package com.pelbevia.cache.message;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.handler.CacheEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CacheTask is task that is executed
 */
public class CacheTask implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(CacheTask.class);

	private CacheElement ce;

	public CacheTask(CacheElement ce) {
		this.ce = ce;
	}

	/**
	 * the cache element this task has not finished yet
	 */
	public CacheElement getNotFinishedMsg() {
		return ce;
	}

	/**
	 * CacheElement call the relative CacheTaskHandler
	 */
	@Override
	public void run() {
		// The handler is chosen by the element's type. When none is registered, the element is
		// logged and removed from the queue by its key.
		CacheEventHandler ceh = CacheContext.getInstance().getCacheHandler(ce.getType());
		if (ceh != null) {
			ceh.handEvent(ce);
		} else {
			logger.error("not found handler for this cacheType:[" + ce.getKey() + "]");
			CacheContext.getInstance().removeFromQueue(ce.getKey());// no handler for this type
		}
		// After run completes, getNotFinishedMsg returns null. A non-null result means run has not
		// finished.
		ce = null;
	}
}
