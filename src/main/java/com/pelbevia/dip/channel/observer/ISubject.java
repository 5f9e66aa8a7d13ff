/*
 * Keeps a list of observers and passes each event to every registered observer in the order they
 * were added; subclasses fill and use the protected list directly.
 */
package com.pelbevia.dip.channel.observer;

import java.util.Enumeration;
import java.util.Vector;

public abstract class ISubject {
	
	protected Vector<Observer> vector;
	
	public ISubject(){
		vector = new Vector<Observer>();
	}
	
	public void addObserver(Observer observer){
		vector.add(observer);
	}
	
	public void removeObserver(Observer observer){
		vector.remove(observer);
	}

	public void nodifyObservers(ObserverEvent event) {
		Enumeration<Observer> enumo = vector.elements();
		while(enumo.hasMoreElements()){
			enumo.nextElement().handleEvent(event);
		}
	}
}
