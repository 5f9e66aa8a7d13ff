/*
 * Processes data and decides whether to pass it on by calling context.post.
 */
package com.pelbevia.dip.channel.pipeline;

public interface Handler {

	public HandlerResult handle(HandlerContext context,Object data);
}
