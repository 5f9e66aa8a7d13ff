/*
 * Contract for a pluggable message sender: it is configured by a map, returns an int from sendMsg,
 * and has methods to add, remove and notify Observer instances with an ObserverEvent.
 */
package com.pelbevia.dip.channel.api;

import com.pelbevia.dip.channel.observer.Observer;
import com.pelbevia.dip.channel.observer.ObserverEvent;

import java.util.Map;

public interface ISender {
	
	public void configure(Map<String, Object> config) ;
	
	public int sendMsg(Object msgInfo) throws Exception ;
	
	public IMonitor monitor();
	
	public void manage(IState state);
	
	public void destory() ;
	
	
	public void addObserver(Observer obser);
	
	public void removeObserver(Observer obser);
	
	public void nodifyObservers(ObserverEvent event);
	

	
	
}
