/*
 * Wraps a shared blocking queue of byte buffers for the reading side; getMessage waits up to the
 * given milliseconds for the next buffer and returns null if none arrives.
 */
package com.pelbevia.dip.comm.commons.queue;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BufferReceiver   {
	
	private BlockingQueue<ByteBuffer>  tempQueue =null;
	
	public BufferReceiver(BlockingQueue<ByteBuffer> bq ){
		this.setTempQueue(bq);
	}
	
	public ByteBuffer getMessage(long timeOut)	throws InterruptedException {
		return tempQueue.poll(timeOut, TimeUnit.MILLISECONDS);
	}

	public BlockingQueue<ByteBuffer> getTempQueue() {
		return tempQueue;
	}

	public void setTempQueue(BlockingQueue<ByteBuffer> tempQueue) {
		this.tempQueue = tempQueue;
	}
}
