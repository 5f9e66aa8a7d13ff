/*
 * Bounded queue built on a non-blocking linked queue, with a separate atomic count kept beside it
 * as the reported size and checked against capacity on each insert. Waiting is done by polling:
 * the timed poll retries every 200 ms rather than parking on a lock. put, take, the timed offer,
 * drainTo and the bulk collection methods throw RuntimeException instead of working.
 */
package com.pelbevia.dip.comm.commons.queue;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class  ConcurrentBlockingQueue<E> implements  BlockingQueue<E> {

	 ConcurrentLinkedQueue<E> cQueue;
	 /**
	  * Count reported by size(); offer raises it before the capacity check and lowers it again on
	  * rejection, so under contention it can briefly read above the stored total.
	  */
	 AtomicInteger size=new AtomicInteger(0);
	 volatile int capacity;

	 
	 public ConcurrentBlockingQueue(int capacity){
		 this.capacity=capacity;
		 this.cQueue=new ConcurrentLinkedQueue<E>();
	 }
	 
	@Override
	public boolean offer(E e) {
		 
			// Reserves a slot first. With capacity 2 and two elements held, getAndIncrement
			// returns 2, the test fails, and the decrement below gives the slot back, so
			// concurrent offers cannot overshoot capacity.
			int currSize=size.getAndIncrement();
			if(currSize < capacity)
			{
				boolean b= this.cQueue.add(e);
				 if(!b)
					 size.decrementAndGet();
				 return b;
			}
			else
			{
				size.decrementAndGet();
				return false;
			}
		 
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		 
		// Works in milliseconds from here. Each miss sleeps 200 ms and subtracts 200, so a 500 ms
		// timeout polls at about 0, 200, 400 and 600 ms before returning null, and a timeout of 0
		// polls once.
		timeout=unit.toMillis(timeout);
		E e=null;
		
		while(true)
		{
			e=poll();
			
			if(e!=null)
				return e;
			//检查有没有到最大超时
			if(timeout>0)
			{
				int lastest=200;
				timeout=timeout-lastest;
				Thread.sleep(lastest);
				
			}
			else
				break;
			
		}
		
		return e;
	}

	@Override
	public E poll() {
			E e=this.cQueue.poll();
			if(e !=null)
				size.decrementAndGet();
			return e;
	}

	@Override
	public boolean add(E e) {
		return offer(e);
		
	}

	@Override
	public int size() {
		return size.intValue();
	}

	@Override
	public E remove() {
		// Unlike poll(), the underlying remove throws NoSuchElementException on an empty queue, so
		// the count is left untouched in that case.
		E e=this.cQueue.remove();
		if(e!=null)
			size.decrementAndGet();
		return e;
	}

	@Override
	public E element() {
		return this.cQueue.element();
	}

	@Override
	public E peek() {
		return this.cQueue.peek();
	}

	@Override
	public boolean isEmpty() {
		if(size()==0)
			return true;
		return false;
	}

	@Override
	public Iterator<E> iterator() {
		return this.cQueue.iterator();
	}

	@Override
	public Object[] toArray() {
		return this.cQueue.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.cQueue.toArray(a);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support  containsAll(Collection<?> c)"); 
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support  addAll(Collection<? extends E> c)"); 
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support removeAll"); 
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support retainAll"); 
	}

	@Override
	public void clear() {
		// Drains through poll() so that the count drops only for elements actually taken.
		while(poll()!=null)
			;
	}

	@Override
	public void put(E e) throws InterruptedException {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support put(E e)"); 
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit)
			throws InterruptedException {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support offer(E e, long timeout, TimeUnit unit)"); 
	}

	@Override
	public E take() throws InterruptedException {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support take()"); 
	}

	@Override
	public int remainingCapacity() {
		return this.capacity- size.get();
	}

	@Override
	public boolean remove(Object o) {
		boolean b= this.cQueue.remove(o);
		if(b)
			this.size.decrementAndGet();
		return b;
	}

	@Override
	public boolean contains(Object o) {
		return this.cQueue.contains(o);
	}

	@Override
	public int drainTo(Collection<? super E> c) {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support drainTo(Collection<? super E> c)"); 
	}

	@Override
	public int drainTo(Collection<? super E> c, int maxElements) {
		throw new RuntimeException("ConcurrentBlockingQueue doesn't support drainTo(Collection<? super E> c, int maxElements) "); 
	}

	 
	  
}
