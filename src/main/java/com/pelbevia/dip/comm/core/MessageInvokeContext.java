/*
 * Holds the state of one pending call: a latch that ClientAssist counts down, the response it
 * stores, and a timeout with its deadline.
 */
package com.pelbevia.dip.comm.core;

import com.pelbevia.dip.comm.communication.MessageContext;

import java.util.concurrent.CountDownLatch;

public class MessageInvokeContext {

	/**
	 * 超时时间
	 */
	private long timeOut = 5000;
		
	/**
	 * 消息超时时刻
	 */
	private long timestamp = 0;
	
	/**
	 * 用于线程同步
	 */
	private CountDownLatch sync = null;
	
	/**
	 * 返回消息的MessageContext
	 */
	private MessageContext ResponseMessageContext = null;
	
	private boolean enableTimeout = false;
		
	public boolean isEnableTimeout() {
		return enableTimeout;
	}
	public void setEnableTimeout(boolean enableTimeout) {
		this.enableTimeout = enableTimeout;
	}	
	
	public long getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
		// The deadline is fixed when the timeout is set; for example, setTimeOut(3000) at time
		// 1000 gives timestamp 4000. Until then, timestamp stays 0 even though timeOut defaults to
		// 5000.
		timestamp = System.currentTimeMillis() + timeOut;
	}
	public long getTimestamp() {
		return timestamp;
	}
	
	public CountDownLatch getSync() {
		return sync;
	}
	public void setSync(CountDownLatch sync) {
		this.sync = sync;
	}
	public MessageContext getResponseMessageContext() {
		return ResponseMessageContext;
	}
	public void setResponseMessageContext(
			MessageContext responseMessageContext) {
		ResponseMessageContext = responseMessageContext;
	}
	
}
