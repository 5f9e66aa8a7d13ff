/*
 * One chain node: doHandle runs its handler, and post forwards data to the next node.
 */
package com.pelbevia.dip.channel.pipeline;

public interface HandlerContext{
	
	public void setNext(HandlerContext context);

	public void setHandler(Handler handler);
	
	public HandlerResult doHandle(Object data);
	
	public HandlerResult post(Object data);
	
}
