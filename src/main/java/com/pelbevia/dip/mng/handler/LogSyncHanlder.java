/*
 * Handles bus_syncLog requests by wrapping the logs property, of whatever type, in a CacheElement
 * of type syslog and adding it to the system cache. When the property is absent, the response
 * carries only a note.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;

public class LogSyncHanlder implements IAgentHandler{

	@Override
	public String getHandlerCode() {
		return "bus_syncLog";
	}

	@Override
	public ControlResponse handMsg(ControlRequest request) {
		Object o = request.getProperties().get("logs");
		ControlResponse resp = new ControlResponse();
		if(o ==null){
			resp.setResposneContent("no log want to sync");
			return resp;
		}
		CacheContext.getInstance().cacheSystemElement(new CacheElement(o,"syslog"));
		return resp;
	}
}
