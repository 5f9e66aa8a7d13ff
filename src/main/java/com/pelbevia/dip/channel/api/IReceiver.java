/*
 * Contract for a pluggable message receiver: configure it with a map, hand messages to receiveMsg,
 * then call destory.
 */
package com.pelbevia.dip.channel.api;

import java.util.Map;

public interface IReceiver {

	public void configure(Map<String, Object> config) throws Exception ;
	
	public Object receiveMsg(Object msgInfo) throws Exception ;
	
	public IMonitor monitor();
	
	public void manage(IState state);
	
	public void destory() ;
	

}
