/*
 * Wraps an ISender and forwards every call to it unchanged, including observer registration and
 * notification. Because of this, observers end up registered on the wrapped sender, and this class
 * adds no behaviour of its own.
 */
package com.pelbevia.dip.channel.decorator;

import com.pelbevia.dip.channel.api.IMonitor;
import com.pelbevia.dip.channel.api.ISender;
import com.pelbevia.dip.channel.api.IState;
import com.pelbevia.dip.channel.observer.Observer;
import com.pelbevia.dip.channel.observer.ObserverEvent;

import java.util.Map;

public class FilterSenderDecorator extends SenderDecorator {

	public FilterSenderDecorator(ISender sender) {
		super(sender);
	}
	
	/**
	 * The extra argument is ignored; the sender is wrapped the same way as by the one-argument
	 * constructor.
	 */
	public FilterSenderDecorator(ISender sender, Object obj) {
		super(sender);
	}

	@Override
	public void configure(Map<String, Object> configs) {
		super.getSender().configure(configs);
	}

	@Override
	public int sendMsg(Object msgInfo) throws Exception {
		// The int result and any exception come straight from the wrapped sender.
		return super.getSender().sendMsg(msgInfo);
	}

	@Override
	public IMonitor monitor() {
		return super.getSender().monitor();
	}

	@Override
	public void manage(IState state) {
		super.getSender().manage(state);
	}

	@Override
	public void destory() {
		super.getSender().destory();
	}

	@Override
	public void addObserver(Observer obser) {
		super.getSender().addObserver(obser);
	}

	@Override
	public void removeObserver(Observer obser) {
		super.getSender().removeObserver(obser);
	}

	@Override
	public void nodifyObservers(ObserverEvent event) {
		super.getSender().nodifyObservers(event);
	}

}
