/*
 * Stand-in for the web-service proxy module's helpers, absent here: starting a proxy route,
 * the proxy address of a node (its server IP read from the system database) and the proxy's
 * log records, which are only logged as their table is not known.
 */
package com.pelbevia.webservice.util;

import com.google.gson.Gson;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.webservice.TongWebServiceContext;
import com.pelbevia.webservice.bean.ProxyServerLogModel;

import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyUtils {
	private static final Logger logger = LoggerFactory.getLogger(ProxyUtils.class);

	public static void startProxyRouter(String serviceId) {
		TongWebServiceContext.getInstance().startRouter(serviceId);
	}

	/** The proxy address with the host set to the IP of the node's server. */
	public static String replaceHostIp(String nodeId) throws Exception {
		String address = TongWebServiceContext.defaultAddress;
		Map<String, Object> row = SystemJdbcTemplate.findOnly(
				"select i.ip from server s, server_ip i where i.server_id=s.id and s.node_id=? and s.record_state=1 and i.record_state=1 limit 1",
				new Object[] { nodeId });
		if (row == null || row.get("ip") == null) {
			logger.warn("no server ip for node [{}], proxy address stays {}", nodeId, address);
			return address;
		}
		return address.replace(new URL(address).getHost(), String.valueOf(row.get("ip")));
	}

	public static void insertLogModel(ProxyServerLogModel model) {
		logger.info("proxy server log: {}", new Gson().toJson(model));
	}
}
