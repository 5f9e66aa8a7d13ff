/*
 * Starts processing at the head context, so at least one context must be added first.
 */
package com.pelbevia.dip.channel.pipeline;

public class DefaultPipeLine extends AbstractPipeLine {

	@Override
	public Object request(Object data) {
		return head.doHandle(data);
	}

}
