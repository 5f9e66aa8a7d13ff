/*
 * Base for sender decorators: it holds the wrapped ISender, and subclasses delegate to it through
 * getSender.
 */
package com.pelbevia.dip.channel.decorator;

import com.pelbevia.dip.channel.api.ISender;

public abstract class SenderDecorator implements ISender{
	
	private ISender sender;
	
	public SenderDecorator(ISender sender) {
		this.sender = sender;
	}

	protected ISender getSender() {
		return sender;
	}
}
