/*
 * Keeps the ten newest offered elements, newest first; both methods lock the instance.
 */
package com.pelbevia.dip.queue;

import java.util.LinkedList;

/**
 * 限长历史队列: 新元素放在队首, 超出长度时丢弃最旧的; peek取最新一个
 */
public class LimitQueue<E> {

	private static final int LIMIT = 10;

	private LinkedList<E> queue = new LinkedList<E>();

	public synchronized boolean offer(E e) {
		queue.addFirst(e);
		// The eleventh offer raises the size to 11, so the oldest element is dropped.
		if (queue.size() > LIMIT) {
			queue.removeLast();
		}
		return true;
	}

	public synchronized E peek() {
		return queue.peekFirst();
	}
}
