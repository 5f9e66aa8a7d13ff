/*
 * Wraps a JMXMP connection to a remote MBean server, keeping the target address, credentials and
 * connect timeout in protected fields. connect() opens the TCP socket itself within the timeout
 * and hands it to the JMXMP connector with SASL/CRAM-MD5 credentials. It then keeps both the
 * connector and its MBeanServerConnection. isConnect() checks liveness by asking the connector for
 * its id, and close() closes the connector.
 */
package com.pelbevia.dip.mng.client;

import com.sun.jmx.remote.socket.SocketConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMXClient，封装了原始的JMX连接对象
 * 
 */
public class JMXClient {
	private static final Logger logger = LoggerFactory.getLogger(JMXClient.class);

	/** JMXMP服务的IP地址 */
	protected String ip = "localhost";
	/** JMXMP服务的监听端口 */
	protected int port = 40000;
	/** 用户名 */
	protected String user = "admin";
	/** 密码 */
	protected String pwd = "admin";
	/** JMXConnector实例 */
	protected JMXConnector jmxConnector = null;
	/** MBeanServerConnection实例 */
	protected MBeanServerConnection mBeanServerConn = null;

	protected int ipNum = 0;

	protected String[] ipArray = { "localhost" };

	/** 连接超时时间(毫秒) */
	protected int timeout = 60000;

	/**
	 * 空构造函数
	 */
	public JMXClient() {
	}

	/**
	 * 根据IP字符串和端口号的构造函数
	 */
	public JMXClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns "" after logging when the connector raises an IOException. jmxConnector must already
	 * have been created by connect().
	 */
	public String getConnectionId() {
		String c = "";
		try {
			c = jmxConnector.getConnectionId();
		} catch (IOException e) {
			logger.error("getConnectionId error:", e);
		}
		return c;
	}

	/**
	 * 根据IP字符串、端口号、用户名和密码的构造函数
	 */
	public JMXClient(String ip, int port, String user, String pwd) {
		this.ip = ip;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
	}

	/**
	 * 判断是否已经连接到MBeanServer，通过判断 jmxConnector.getConnectionId()
	 * 是否抛错来实现的，若jmxConnector为null，返回false
	 * 
	 * @return 若链接正常则返回true
	 */
	public boolean isConnect() {
		if (jmxConnector == null)
			return false;

		try {
			jmxConnector.getConnectionId();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * 连接JMXMPServer
	 * 
	 * @throws Exception
	 */
	public void connect() throws Exception {
		SocketConnection socketConnection = null;
		Socket sock = null;
		try {
			// Skips all work while the existing connector still answers, so repeated calls reuse
			// one connection.
			if (!isConnect()) {
				// 使用jmxmp协议的JMX连接器
				JMXServiceURL url = new JMXServiceURL("jmxmp", ip, port, "/server");

				// 创建socket连接.
				sock = new Socket();
				// The socket connects before the JMX handshake starts, so the timeout limits only
				// the TCP connect; with the default 60000, an unreachable host fails after about a
				// minute.
				sock.connect(new InetSocketAddress(ip, port), timeout);
				socketConnection = new SocketConnection(sock);
				Map<String, Object> env = new HashMap<String, Object>();
				// The connector receives the socket that is already open through this environment
				// key.
				env.put("jmx.remote.message.connection", socketConnection);
				env.put("jmx.remote.profiles", "SASL/CRAM-MD5");
				env.put(JMXConnector.CREDENTIALS, new String[] { user, pwd });
				jmxConnector = JMXConnectorFactory.connect(url, env);
				logger.debug("create jmxConnector sucess,connectId:" + jmxConnector.getConnectionId());
				mBeanServerConn = jmxConnector.getMBeanServerConnection();
				logger.debug("create mBeanServerConn sucess,connectId:" + jmxConnector.getConnectionId());
			}
		} catch (Exception e) {
			// Closes the socket on any failure. A timeout is reported with only ip:port, while any
			// other error keeps its cause inside a message that names the jmxmp service URL.
			if (sock != null) {
				sock.close();
			}

			if (e instanceof SocketTimeoutException) {
				throw new Exception(ip + ":" + this.port + " connect timed out.");
			} else {
				throw new Exception("can't connect to MBeanServer[" + "service:jmx:jmxmp://" + ip + ":" + port
						+ "/server" + "].", e);
			}
		}
	}

	/**
	 * 关闭JMX连接
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (jmxConnector != null) {
			jmxConnector.close();
		}
	}
}
