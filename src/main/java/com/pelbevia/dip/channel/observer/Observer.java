/*
 * Callback that ISubject.nodifyObservers invokes with each event.
 */
package com.pelbevia.dip.channel.observer;

/**
 * 观察者接口
 *
 */
public interface Observer {
	
	void handleEvent(ObserverEvent event);
	
}
