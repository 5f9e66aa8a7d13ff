/*
 * Hands out messages from a blocking queue supplied at construction; getMessage waits up to the
 * given number of milliseconds and returns null if nothing arrives in time.
 */
package com.pelbevia.dip.comm.core.impl;

import com.pelbevia.dip.comm.communication.MessageContext;
import com.pelbevia.dip.comm.core.MessageReceiver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageReceiverImpl implements MessageReceiver{
	private BlockingQueue<MessageContext> tempQueue = null;
	
	public  MessageReceiverImpl(BlockingQueue<MessageContext> bq) {
		setTempQueue(bq);
	}
	
	@Override
	public MessageContext getMessage(long timeOut) throws InterruptedException {
		// The timeout is always taken as milliseconds, and a timeout of zero or less returns at
		// once without waiting.
		return this.tempQueue.poll(timeOut,TimeUnit.MILLISECONDS);
	}

	public BlockingQueue<MessageContext> getTempQueue() {
		return tempQueue;
	}

	public void setTempQueue(BlockingQueue<MessageContext> tempQueue) {
		this.tempQueue = tempQueue;
	}

}
