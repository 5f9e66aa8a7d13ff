/*
 * Stand-in for the web-service proxy module (a proxy engine that publishes a local proxy for
 * a remote web service), which is absent here. Nothing is published: registering answers the
 * proxy's description, and routes are only kept with their state.
 */
package com.pelbevia.webservice;

import com.pelbevia.context.IdUtils;
import com.pelbevia.webservice.bean.ProxySeverModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TongWebServiceContext {
	private static final Logger logger = LoggerFactory.getLogger(TongWebServiceContext.class);

	/** Directory of the generated proxy sources and classes. */
	public static String defaultPath = "webservice";
	/** Address the proxies are published under; its host is replaced by the node's IP. */
	public static String defaultAddress = "http://127.0.0.1:8080/proxy/";

	private static final TongWebServiceContext instance = new TongWebServiceContext();

	// route (service id) -> state
	private final Map<String, String> routes = new ConcurrentHashMap<String, String>();

	public static TongWebServiceContext getInstance() {
		return instance;
	}

	/** Null when no proxy name could be had. */
	public ProxySeverModel registerServer(String path, String wsdlUri, String realName) {
		String name = IdUtils.getRandomServerName();
		if (name == null) {
			return null;
		}
		ProxySeverModel model = new ProxySeverModel();
		model.setRealUri(wsdlUri);
		model.setRealServerName(realName);
		model.setProxyServerName(path + name);
		model.setProxyUri(defaultAddress + model.getProxyServerName());
		logger.info("proxy [{}] registered for [{}]", model.getProxyServerName(), wsdlUri);
		return model;
	}

	public void startRouter(String routeId) {
		routes.put(routeId, "started");
		logger.info("proxy route [{}] started", routeId);
	}

	public void removeRouter(String routeId) {
		String state = routes.remove(routeId);
		logger.info("proxy route [{}] removed, was {}", routeId, state);
	}
}
