/*
 * Base for receiver decorators: it holds the wrapped IReceiver, and subclasses delegate to it
 * through getReceiver.
 */
package com.pelbevia.dip.channel.decorator;

import com.pelbevia.dip.channel.api.IReceiver;

public abstract class ReceiverDecorator implements IReceiver{

	private IReceiver receiver;
	
	public ReceiverDecorator(IReceiver receiver) {
		this.receiver = receiver;
	}

	protected IReceiver getReceiver() {
		return receiver;
	}

}
