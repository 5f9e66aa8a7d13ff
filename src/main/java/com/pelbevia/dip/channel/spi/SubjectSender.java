/*
 * Gives senders observer support by forwarding add, remove and notify calls to one private
 * subject, so subclasses need not manage observers themselves.
 */
package com.pelbevia.dip.channel.spi;

import com.pelbevia.dip.channel.observer.ISubject;
import com.pelbevia.dip.channel.observer.Observer;
import com.pelbevia.dip.channel.observer.ObserverEvent;

/**
 * 带观察者的发送器基类, 观察者由一个ISubject管理
 */
public abstract class SubjectSender extends AbstractSender {

	/**
	 * Each sender instance owns its own subject, so observers registered on one sender hear
	 * nothing from another.
	 */
	private final ISubject subject = new ISubject() {
	};

	@Override
	public void addObserver(Observer observer) {
		subject.addObserver(observer);
	}

	@Override
	public void removeObserver(Observer observer) {
		subject.removeObserver(observer);
	}

	@Override
	public void nodifyObservers(ObserverEvent event) {
		subject.nodifyObservers(event);
	}
}
