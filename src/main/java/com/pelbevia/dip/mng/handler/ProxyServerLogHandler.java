/*
 * Reads a JSON proxy-server log record from the "plogMsg" property, converts it to a
 * ProxyServerLogModel and stores it in the system cache under the tag "plhand". Any failure
 * returns code -1 with the error message.
 */
package com.pelbevia.dip.mng.handler;

import com.pelbevia.cache.CacheContext;
import com.pelbevia.cache.message.CacheElement;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.webservice.bean.ProxyServerLogModel;

/**
 * @说明 插入缓存
 * 
 */
public class ProxyServerLogHandler implements IAgentHandler {
	@Override
	public String getHandlerCode() {
		return "bus_sync_proxy_server_log";
	}
	@Override
	public ControlResponse handMsg( ControlRequest request) {
		ControlResponse resp = new ControlResponse();
		try {
			String msg = (String) request.getProperties().get("plogMsg");
			// A missing property returns the new response untouched, with no error code.
			if (msg == null) {
				return resp;
			}
			ProxyServerLogModel model = JsonHelper.fromJson(msg, ProxyServerLogModel.class);
			//把日志信息插入缓存
			CacheContext.getInstance().cacheSystemElement(new CacheElement(model, "plhand"));
		} catch (Throwable th) {
			th.printStackTrace();
			resp.setResponseCode(-1);
			resp.setResposneContent(th.getMessage());
		}
		return resp;
	}
}
