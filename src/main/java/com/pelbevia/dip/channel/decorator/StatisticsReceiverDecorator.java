/*
 * Wraps an IReceiver and passes every call straight through, so the wrapped receiver's results and
 * exceptions come back unchanged.
 */
package com.pelbevia.dip.channel.decorator;

import com.pelbevia.dip.channel.api.IMonitor;
import com.pelbevia.dip.channel.api.IReceiver;
import com.pelbevia.dip.channel.api.IState;

import java.util.Map;

public class StatisticsReceiverDecorator extends ReceiverDecorator {

	public StatisticsReceiverDecorator(IReceiver receiver) {
		super(receiver);
	}
	
	/**
	 * The extra argument is ignored; the result is the same as using the one-argument constructor.
	 */
	public StatisticsReceiverDecorator(IReceiver receiver, Object obj) {
		super(receiver);
	}

	@Override
	public void configure(Map<String, Object> configs) throws Exception {
		super.getReceiver().configure(configs);
	}

	@Override
	public Object receiveMsg(Object msgInfo) throws Exception {
		// Whatever the wrapped receiver's receiveMsg returns or throws reaches the caller
		// directly.
		return super.getReceiver().receiveMsg(msgInfo);
	}

	@Override
	public IMonitor monitor() {
		return super.getReceiver().monitor();
	}

	@Override
	public void manage(IState state) {
		super.getReceiver().manage(state);
	}

	@Override
	public void destory() {
		super.getReceiver().destory();
	}

}
