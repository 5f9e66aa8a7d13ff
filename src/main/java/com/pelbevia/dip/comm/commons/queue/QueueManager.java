package com.pelbevia.dip.comm.commons.queue;

import com.pelbevia.dip.comm.commons.queue.exception.DXPQueueException;

import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * A registry of blocking queues keyed by name. Senders and receivers share a queue by using the
 * same name.
 */
public interface QueueManager  {
	
	

	/**
	 * This function creates a new Queue objects.
	 *  @param name
	 *  @param templateObject
	 *  @param size the size of queue
	 *  @return BlockingQueue
	 *  */
	<T> BlockingQueue<T> createQueue(String name,T templateObject, int size)throws DXPQueueException;
    
	/**
	 *  getQueue function gets an reference to the Queue object. This means the
	 *  returned object can be used access either sender/receiver interface.
	 *  Return null if there is no Queue is registered with the specified key.
	 *  @param name
	 *  @return BlockingQueue
	 */
	<T> BlockingQueue<T> getQueue(String name)throws DXPQueueException;
	
	/**
	 *  to be invoked to delete a virtual Queue completely from
	 *  the framework. Once the function is called, the sender/receiver are no more
	 *  valid.
	 *  @param name
	 *  @return boolean
	 */
	boolean deleteQueue(String name)throws DXPQueueException;
	
	/**
	 * Names of queues created and not yet deleted.
	 */
	List<String> getQNames();
}
