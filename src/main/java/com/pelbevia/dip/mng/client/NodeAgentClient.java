/*
 * Sends control requests to the platform node controller over a JMX connection inherited from
 * JMXClient, and connects by trying a list of addresses in turn. Each successful connect records
 * the address used in PersistentAvailableIP under the caller's key, and running out of addresses
 * removes that key.
 */
package com.pelbevia.dip.mng.client;

import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.server.NodeControllerMBean;
import com.pelbevia.dip.util.MngUtil;

import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeAgentClient extends JMXClient {

	private static final Logger logger = LoggerFactory.getLogger(NodeAgentClient.class);

	public NodeAgentClient() {
		super();
	}

	public NodeAgentClient(String ip, int port, String user, String pwd) {
		super();
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
	}

	public NodeAgentClient(String ip, int port, String user, String pwd, String[] ipArray, int ipNum) {
		super();
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
		this.ipArray = ipArray;
		this.ipNum = ipNum;
	}

	/**
	 * A new proxy is made on each call against the current connection; false means the proxy is
	 * not a notification broadcaster.
	 */
	private NodeControllerMBean getPlatformControllerMBean() throws Exception {
		ObjectName on = MngUtil.getPlatformControllerObjectName();
		return MBeanServerInvocationHandler.newProxyInstance(mBeanServerConn, on,
				NodeControllerMBean.class, false);
	}

	public ControlResponse control(ControlRequest request) throws Exception {
		// The request carries the connection id as a property named connectionId.
		request.addProperty("connectionId", super.getConnectionId());
		logger.debug("getConnectionId:" + super.getConnectionId() + ", \r\n request[{" + request.toString() + "}]");
		NodeControllerMBean controller = this.getPlatformControllerMBean();
		return controller.control(request);
	}

	// Tries the current IP; on failure moves on to the next one in ipArray
	public void connect(String ips) throws Exception {
		// Needs ipArray set, as the six-argument constructor does. Example: ipArray {A, B}, ipNum
		// 0: A fails, so ipNum becomes 1, ip becomes B and the call recurses; if B works the value
		// B_1 is saved, and if B fails, 1 + 1 >= 2 removes the key and throws.
		try {
			super.connect();
			PersistentAvailableIP.getInstance().addUseIP(ips, ipArray[ipNum] + "_" + ipNum);
		} catch (Exception e) {
			if (ipNum + 1 >= ipArray.length) {
				PersistentAvailableIP.getInstance().removeIP(ips);
				throw new Exception("can't connect to MBeanServer[service:jmx:jmxmp://" + this.ip + ":" + this.port
						+ "/server].", e);
			}
			ipNum++;
			logger.warn("the ip do not use,error[" + e.getMessage() + "],begin to use the next IP:[" + ipArray[ipNum]
					+ "].");
			this.ip = ipArray[ipNum];
			this.connect(ips);
		}
	}

}
