/*
 * Holds one node of the handler chain: the handler it runs and the link to the following context,
 * which post uses to pass data on.
 */
package com.pelbevia.dip.channel.pipeline;

public abstract class AbstractHandlerContext implements HandlerContext {

	protected HandlerContext next;
	protected Handler handler;
	
	@Override
	public void setNext(HandlerContext context) {
		this.next = context;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public HandlerContext getNext() {
		return next;
	}

	public Handler getHandler() {
		return handler;
	}
}
