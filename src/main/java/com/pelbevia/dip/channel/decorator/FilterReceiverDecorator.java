/*
 * Wraps an IReceiver and forwards every call to it unchanged. The one difference is that each
 * receiveMsg call first tries to create the recorder configured as DB_RECORDER.
 */
package com.pelbevia.dip.channel.decorator;

import com.pelbevia.dip.channel.api.IMonitor;
import com.pelbevia.dip.channel.api.IReceiver;
import com.pelbevia.dip.channel.api.IState;
import com.pelbevia.dip.channel.cons.Configuraction;
import com.pelbevia.dip.channel.record.RecorderCreater;

import java.util.Map;

import org.apache.log4j.Logger;

public class FilterReceiverDecorator extends ReceiverDecorator {

	private Logger logger = Logger.getLogger(FilterReceiverDecorator.class);

	public FilterReceiverDecorator(IReceiver receiver) {
		super(receiver);
	}

	/**
	 * The extra argument is ignored; the receiver is wrapped exactly as the one-argument
	 * constructor wraps it.
	 */
	public FilterReceiverDecorator(IReceiver receiver, Object obj) {
		super(receiver);
	}

	@Override
	public void configure(Map<String, Object> configs) throws Exception {
		super.getReceiver().configure(configs);
	}

	@Override
	public Object receiveMsg(Object msgInfo) throws Exception {
		try {
			// The recorder class name comes from Configuraction.DB_RECORDER. Reflection failures
			// are only logged, so the message still reaches the wrapped receiver.
			RecorderCreater.createRecorder(Configuraction.DB_RECORDER.getValue());
		} catch (ClassNotFoundException e) {
			logger.error(e);
		} catch (InstantiationException e) {
			logger.error(e);
		} catch (IllegalAccessException e) {
			logger.error(e);
		}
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
