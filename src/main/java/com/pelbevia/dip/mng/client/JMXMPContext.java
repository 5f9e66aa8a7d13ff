/*
 * Builds connected NodeAgentClient instances from an IP list, a node id or a route node, and every
 * builder ends in getNodeAgentClient. Lookups by node use the manager route tree to pick the
 * node's JMX IP and its matching JMX port. When the id is unknown, they fall back to the parent of
 * the local node. PersistentAvailableIP may supply a different IP from the list. Default
 * credentials and the connect timeout come from MngAgent's system configuration. The route-based
 * builders return null when no JMX IP is found, so callers must check the result.
 */
package com.pelbevia.dip.mng.client;

import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMXMP客户端上下文
 * 
 */
public class JMXMPContext {
	private static final Logger logger = LoggerFactory.getLogger(JMXMPContext.class);
	private static JMXMPContext instance = null;

	/**
	 * 构造函数
	 */
	public JMXMPContext() {
	}

	/**
	 * 获得JMXMPContext实例
	 */
	public static JMXMPContext getInstance() {
		if (instance == null) {
			instance = new JMXMPContext();
		}
		return instance;
	}

	/**
	 * 使用配置的用户名和密码获得一个NodeAgentClient，请用完释放
	 * @param ip
	 *            IP地址，多个以逗号分隔
	 * @param port
	 *            端口
	 * @return 返回可用的 NodeAgentClient
	 * @throws Exception
	 */
	public static NodeAgentClient getNodeAgentClient(String ip, int port) throws Exception {
		return getNodeAgentClient(ip, port, MngAgent.getSysConfiger().getLocalJmxUser(), MngAgent.getSysConfiger().getLocalJmxPwd());
	}
	public static NodeAgentClient getNodeAgentClient(String ip, int port, String user, String pwd) throws Exception {
		NodeAgentClient nc = null;
		int timeout = MngAgent.getSysConfiger().getJMXMPConnectTimeOut();
		try {
			// 获取可用IP地址
			String useIpNum = PersistentAvailableIP.getInstance().getCanUseIpAndNum(ip);
			int ipNum = 0;
			String useIp = "";
			String[] ips = ip.split(",");
				if (StringUtil.isEmptyStr(useIpNum)) {
					// 如果没有可以使用的 内存中IP和切换IP组则 则获取第一个IP地址
					useIp = ips[0];
				} else {
					// 有就解析XXX.XXX.XXX.XXX_ipNum
					useIp = useIpNum.split("_")[0];// 获取正确的IP
					ipNum = Integer.parseInt(useIpNum.split("_")[1]);
				}
			nc = new NodeAgentClient(useIp, port, user, pwd, ips, ipNum);
			//设置超时时间
			nc.setTimeout(timeout);
			nc.connect(ip);
		} catch (Exception e) {
			logger.error("get NodeAgentClient error:", e);
			// Every failure is logged and rethrown as a plain Exception that carries only the
			// original message.
			throw new Exception(e.getMessage());
		}
		return nc;
	}
	
	/**
	 * 使用nodeId 发现 NodeAgentClient，找不到节点时使用上级节点
	 * @param nodeId
	 * @return
	 * @throws Exception
	 */
	public static NodeAgentClient buildNodeAgentClient(String nodeId) throws Exception {
		
		RouteNode destNode = RouteTreeConext.getInstance().getManagerRouteTree().findById(nodeId);
		
		// An id missing from the manager route tree is sent to the local node's parent instead,
		// and that lookup can itself return null.
		if(destNode == null)
			return buildParentAgentClient();
		
		return JMXMPContext.buildNodeAgentClient(destNode, null);
	}

	public static NodeAgentClient buildParentAgentClient() throws Exception {
		RouteNode p = RouteTreeConext.getInstance().getManagerRouteTree().findParentNode(MngAgent.getSysConfiger().getLocalNodeCode());
		if (p == null) return null;
		
		String ip = p.findIp(ServerChannalEnmu.JMX.toString());
		if(StringUtil.isEmptyStr(ip)) return null;
		
		int port = p.findJmxPortByServerIp(ip);
		return getNodeAgentClient(ip, port);
	}
	
	public static NodeAgentClient buildIpClient(String ip, int port) throws Exception {
		return getNodeAgentClient(ip, port);
	}
	
	public NodeAgentClient buildIpClient(String ip, int port, String user, String pswd) throws Exception {
		return getNodeAgentClient(ip, port, user, pswd);
	}

	public static NodeAgentClient buildNodeAgentClient(RouteNode routeNode, String serverId)
			throws Exception {
		
		String ip = "";

		// A non-blank serverId selects that server's JMX IP; otherwise the node's default JMX IP
		// is used. The port is then looked up for whichever IP was chosen.
		if (StringUtils.isNotBlank(serverId)) {
			ip = routeNode.findIp(ServerChannalEnmu.JMX.toString(), serverId);
		} else {
			ip = routeNode.findIp(ServerChannalEnmu.JMX.toString());
		}

		if (StringUtil.isEmptyStr(ip)) return null;
		
		int port = routeNode.findJmxPortByServerIp(ip);
		return getNodeAgentClient(ip, port);
	}
}
