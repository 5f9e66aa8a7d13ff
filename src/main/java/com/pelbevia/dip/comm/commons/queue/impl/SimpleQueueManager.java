/*
 * Registry of named queues guarded by this object's monitor. A name is created once, and later
 * calls with it get the same queue back, while the name list keeps creation order.
 */
package com.pelbevia.dip.comm.commons.queue.impl;

import com.pelbevia.dip.comm.commons.queue.ConcurrentBlockingQueue;
import com.pelbevia.dip.comm.commons.queue.QueueManager;
import com.pelbevia.dip.comm.commons.queue.exception.DXPQueueException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SimpleQueueManager implements QueueManager {
	
	final private  String type="concurrentQueue";

	HashMap<String,BlockingQueue<?>> queues=new HashMap<String,BlockingQueue<?>>(512);
	
	List<String> qNames=new ArrayList<String>(512);
	
	
	/**
	 * An existing name wins regardless of the size or template passed. A null template yields a
	 * LinkedBlockingQueue, and a non-null one a ConcurrentBlockingQueue of the given capacity.
	 */
	public  <T> BlockingQueue<T> createQueue(String name,T templateObject, int size) throws DXPQueueException {
		
		synchronized(this)
		{
			BlockingQueue<T> queue=(BlockingQueue<T>) queues.get(name);
			if(queue!=null)
				return queue;
			
			if(templateObject == null)
			{
				queue=new LinkedBlockingQueue<T>(size);
			}
			else
			{
				if(type.equals("concurrentQueue") ) 
				{
					queue=new ConcurrentBlockingQueue<T>(size);
					
				}else{
					queue=new LinkedBlockingQueue<T>(size);
				}
			}
			
			queues.put(name, queue);
			qNames.add(name);
			return queue;
		}
	}

	@Override
	public <T> BlockingQueue<T> getQueue(String name)  throws DXPQueueException{
		synchronized(this)
		{
			return (BlockingQueue<T>) queues.get(name);
		}
	}

	@Override
	public boolean deleteQueue(String name) throws DXPQueueException {
		boolean  b=false;
		BlockingQueue<?> queue=null;
		synchronized(this)
		{
			queue=queues.remove(name);
			qNames.remove(name);
		}
		
		// Clearing happens outside the lock, after the name is gone, so getQueue already returns
		// null for it while it drains.
		if( queue !=null)
		{
			queue.clear();
		}
		
		if( queue !=null)
			b=true;
				
		return b;
	}
	@Override 
	public List<String> getQNames()
	{
		return qNames;
	}

}
