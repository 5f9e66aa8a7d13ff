/*
 * Keeps the chain as a singly linked list of contexts; addLast links a new context after the
 * current tail, while setFirst and setTail replace an end without changing any next link.
 */
package com.pelbevia.dip.channel.pipeline;

public abstract class AbstractPipeLine implements PipeLine {
	
	protected HandlerContext head;
	protected HandlerContext tail;

	@Override
	public void setFirst(HandlerContext context){
		this.head = context; 
	}

	@Override
	public void setTail(HandlerContext context){
		this.tail = context; 
	}

	@Override
	public void addLast(HandlerContext context){
		if (head == null) {
			head = context;
			tail = context;
		} else {
			tail.setNext(context);
			tail = context;
		}
	}
}
