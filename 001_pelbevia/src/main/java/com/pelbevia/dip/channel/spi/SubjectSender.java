package com.pelbevia.dip.channel.spi;

import com.pelbevia.dip.channel.observer.Observer;
import com.pelbevia.dip.channel.observer.ObserverEvent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 带观察者的发送器基类, 观察者管理同ISubject
 */
public abstract class SubjectSender extends AbstractSender {

	protected Vector<Observer> vector = new Vector<Observer>();

	@Override
	public void addObserver(Observer observer) {
		vector.add(observer);
	}

	@Override
	public void removeObserver(Observer observer) {
		vector.remove(observer);
	}

	@Override
	public void nodifyObservers(ObserverEvent event) {
		Enumeration<Observer> enumo = vector.elements();
		while (enumo.hasMoreElements()) {
			enumo.nextElement().handleEvent(event);
		}
	}
}
