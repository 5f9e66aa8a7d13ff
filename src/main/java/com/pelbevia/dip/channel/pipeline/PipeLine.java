/*
 * Builds a chain of handler contexts and sends a request into it from the head.
 */
package com.pelbevia.dip.channel.pipeline;

public interface PipeLine {
	
	public void setFirst(HandlerContext context);

	public void setTail(HandlerContext context);
	
	public void addLast(HandlerContext context);
	
	public Object request(Object data);
	
}
