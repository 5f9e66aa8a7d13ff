package com.pelbevia.cache.recv;

import com.pelbevia.cache.CacheContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RecvCacheTask is a thread for taking cacheElement from cache
 */
public class RecvCacheTask extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(RecvCacheTask.class);
	private volatile boolean _start;

	/**
	 * get cacheElement from cache and put it to the CacheQueue
	 */
	public void run() {
		if (!_start) {
			_start = true;
		}
		// Each pass consumes once and then sleeps for the configured cache sleep. The loop ends
		// when disposeThread clears _start or the thread is interrupted.
		while (_start && (!this.isInterrupted())) {
			try {
				CacheContext.getInstance().comsumer();
				Thread.sleep(CacheContext.getInstance().getCacheSleep());
			} catch (InterruptedException e) {
				logger.error("error : ", e);
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * close the cache thread,so that the thread will exit soon
	 */
	public void disposeThread() {
		// Takes effect at the next loop check, after the current consume and sleep.
		_start = false;
	}
}
