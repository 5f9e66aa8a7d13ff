/*
 * Runs its handler with itself as context; post hands data to the next context, or returns code 0
 * when this is the last one.
 */
package com.pelbevia.dip.channel.pipeline;

public class DefaultHandlerContext extends AbstractHandlerContext {

	@Override
	public HandlerResult doHandle(Object data) {
		return handler.handle(this, data);
	}

	@Override
	public HandlerResult post(Object data) {
		if (next == null) {
			HandlerResult handleResult = new HandlerResult();
			handleResult.setCode(0);
			return handleResult;
		}
		
		return next.doHandle(data);
	}
}
