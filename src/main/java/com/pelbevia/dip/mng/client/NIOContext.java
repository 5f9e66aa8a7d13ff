/*
 * Builds NIO servers and clients through one lazily created shared instance. startServer wraps
 * NIOServer start-up. The build methods take an address from the route tree held by
 * RouteTreeConext: a node found by id gives its NIO IP and port, and an unknown id falls back to
 * the parent of the local node. Each build path returns null rather than throwing when the tree,
 * node or IP is absent, so callers must check for null.
 */
package com.pelbevia.dip.mng.client;

import com.pelbevia.dip.comm.communication.server.serverprocess.ServerCommProcess;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.mng.server.NIOServer;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NIOContext {
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile NIOContext nioContext = null;

	private NIOContext() {
	}

	private Logger logger = LoggerFactory.getLogger(NIOContext.class);

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static NIOContext getInstance() {
		if (nioContext == null) {
			synchronized (NIOContext.class) {
				if (nioContext == null) {
					nioContext = new NIOContext();
				}
			}
		}
		return nioContext;
	}

	/**
	 * 启动NIO服务器
	 */
	public boolean startServer(String serverName, String userName, String password, String ip, int port, ServerCommProcess serverCommProcess) throws Exception {
		// Any failure, from the NIOServer constructor or from its startServer, is rethrown wrapped
		// in one Exception with the cause attached.
		try {
			NIOServer nioServer = new NIOServer(serverName, userName, password, ip, port, serverCommProcess);
			boolean state = nioServer.startServer();
			logger.info("NIO Server [{}]:[{}]/serverName:[{}],userName:[{}],password:[{}],serverCommProcess:[{}] is Started!", nioServer.getIp(), nioServer.getPort(), nioServer.getServerName(), nioServer.getUserName(), "******", serverCommProcess);
			return state;
		} catch (Exception e) {
			throw new Exception("初始化NIO失败！失败原因：", e);
		}
	}

	/**
	 * 构建NIO客户端
	 */
	public NIOClient getNIOClient(String serverName, String userName, String password, String ip, int port) {
		NIOClient nioClient = new NIOClient(serverName, userName, password, ip, port);
		logger.info("NIO Client [{}]:[{}]/serverName:[{}],userName:[{}],password:[{}]", nioClient.getIp(), nioClient.getPort(), nioClient.getServerName(), nioClient.getUserName(), "******");
		return nioClient;
	}

	

	/**
	 * 构建NIO客户端
	 */
	public NIOClient buildNIOClient(String parentNodeId) throws Exception {
		// 路由树
		ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
		if (managerRouteTree == null) {
			logger.warn("the managerRouteTree is null!");
			return null;
		}

		RouteNode destNode = managerRouteTree.findById(parentNodeId);
		// An id missing from the tree is not an error: the client then points at the local node's
		// parent instead.
		if (destNode == null) {
			return buildParentNIOClient();
		}
		return buildNIOClient(destNode);
	}

	/**
	 * 构建父节点NIO客户端
	 */
	public NIOClient buildParentNIOClient() throws Exception {
		// 路由树
		ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
		if (managerRouteTree == null) {
			logger.warn("the managerRouteTree is null!");
			return null;
		}

		// The parent is found from the local node code in MngAgent's system configuration, not
		// from any argument.
		RouteNode p = managerRouteTree.findParentNode(MngAgent.getSysConfiger().getLocalNodeCode());
		if (p == null) {
			logger.warn("the routeNode is null!");
			return null;
		}

		String ip = p.findIp(ServerChannalEnmu.NIO.toString());
		if (StringUtil.isEmptyStr(ip)) {
			logger.warn("the ip is null!");
			return null;
		}

		// The port is searched by the IP just found plus the NIO channel name, so it belongs to
		// that same address.
		int port = p.findChannalPortByServerIP(ip, ServerChannalEnmu.NIO.toString());

		return this.getNIOClient(ip, port);
	}

	/**
	 * 构建指定节点NIO客户端
	 */
	public NIOClient buildNIOClient(RouteNode routeNode) throws Exception {
		String ip = routeNode.findIp(ServerChannalEnmu.NIO.toString());
		if (StringUtil.isEmptyStr(ip)) {
			logger.warn("the ip is null!");
			return null;
		}

		int port = routeNode.findChannalPortByServerIP(ip, ServerChannalEnmu.NIO.toString());

		return this.getNIOClient(ip, port);
	}

	/**
	 * Clients built from the route tree carry no server name, user or password; those are passed
	 * as null.
	 */
	public NIOClient getNIOClient(String ip, int port) {
		return getNIOClient(null, null, null, ip, port);
	}
}
