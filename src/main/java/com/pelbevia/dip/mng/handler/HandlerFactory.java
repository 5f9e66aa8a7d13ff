/*
 * Keeps a process-wide registry of IAgentHandler implementations keyed by handler code.
 * setAgentHandler fills the registry, and getHandler looks up a code, returning null when nothing
 * is registered for it.
 */
package com.pelbevia.dip.mng.handler;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerFactory {

	private static final Logger logger = LoggerFactory.getLogger(HandlerFactory.class);
	private static ConcurrentHashMap<String, IAgentHandler> handlers = new ConcurrentHashMap<String, IAgentHandler>();
	private static HandlerFactory instance = null;
	private HandlerFactory(){}
	
	public static HandlerFactory getInstance(){
		if(instance == null){
			instance = new HandlerFactory();
		}
		return instance;
	}
	
	/**
	 * A handler whose code is already registered replaces the earlier one. Each element is removed
	 * from the given list as it is registered, so the caller's list ends up empty. A null or empty
	 * list is ignored.
	 */
	public void setAgentHandler(List<IAgentHandler> hds ){
		if(hds == null || hds.size() == 0) return;
		
		Iterator<IAgentHandler> it = hds.iterator();
		while(it.hasNext()){
			IAgentHandler handler = it.next();
			handlers.put(handler.getHandlerCode(),handler);
			it.remove();
		}
		hds = null;
	}
	
	public IAgentHandler getHandler(String key){
		return handlers.get(key);
	}
}
