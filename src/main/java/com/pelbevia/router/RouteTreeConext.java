/*
 * Singleton holding the routing view around the management node. initRouteTree loads exchange
 * servers, server IPs, server channels, node links and default channel ports through MngAgent's
 * platform tool, then builds a ManagerRouteTree from the logic_node table. The tree holds the
 * management node, its direct parent, and all descendants found recursively, each enriched with
 * the loaded server lists via addMsg. getNodeChannalPort reads ports from the tree and falls back
 * to defaultPortMap when there is no tree or no local node. getLinkMap rebuilds a
 * channel-to-sender-to-receivers map on each call.
 */
package com.pelbevia.router;

import com.pelbevia.dip.beans.Channal;
import com.pelbevia.dip.beans.ExchangeServer;
import com.pelbevia.dip.beans.NodeLink;
import com.pelbevia.dip.beans.ServerChannal;
import com.pelbevia.dip.beans.ServerIp;
import com.pelbevia.dip.database.SystemDbPool;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.NodeInfo;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteTreeConext {

	private static final Logger logger = LoggerFactory.getLogger(RouteTreeConext.class);

	private static RouteTreeConext instance;// 单例的RouteTreeContext

	/**
	 * Null until initRouteTree succeeds, and set to null when the management node's row is not
	 * found.
	 */
	private ManagerRouteTree managerRouteTree;

	/**
	 * These timestamps are only stored and returned through the accessors below.
	 */
	private Date maxExchangeServerTime;
	private Date maxServerIpTime;
	private Date maxServerChannalTime;
	private Date maxLogicNodeTime;
	private Date maxNodeLinkTime;
	private String mngNodeId;

	private List<ExchangeServer> exchangeServers = new ArrayList<ExchangeServer>();

	private List<ServerIp> serverIps = new ArrayList<ServerIp>();

	private List<ServerChannal> serverChannels = new ArrayList<ServerChannal>();

	private List<NodeLink> links = new ArrayList<NodeLink>();

	/**
	 * Maps channel id to default port text; initRouteTree adds to it without clearing it, so
	 * entries accumulate across reloads.
	 */
	private Map<String,String> defaultPortMap = new HashMap<String,String>();

	private RouteTreeConext() {
	};

	public ManagerRouteTree getManagerRouteTree() {
		return managerRouteTree;
	}
	
	/**
	 * Lazily created on the first call; synchronized so that concurrent first calls share one
	 * instance.
	 */
	public static synchronized RouteTreeConext getInstance() {
		if (instance == null) {
			instance = new RouteTreeConext();
		}
		return instance;
	}

	/**
	 * The lists are replaced before the tree is built because addMsg reads them; synchronized so
	 * that reloads do not interleave.
	 */
	public synchronized void initRouteTree() throws Exception  {
		this.mngNodeId = MngAgent.getSysConfiger().getMngNodeCode();
		exchangeServers = MngAgent.getPlatformTool().findAllExchangeServer();
		serverIps = MngAgent.getPlatformTool().findAllServerIp();
		serverChannels = MngAgent.getPlatformTool().findAllServerChannal();
		links = MngAgent.getPlatformTool().findAllNodeLink();
		List<Channal> list = MngAgent.getPlatformTool().findAllChannal();
		for (Channal c : list) {
			this.defaultPortMap.put(c.getId(), c.getPort());
		}
		initManagerRouteTree(this.mngNodeId);		
	}

	/**
	 * Example: links (c1, A→B), (c1, A→C), (c2, A→B) give {c1: {A: [B, C]}, c2: {A: [B]}}; an
	 * empty or null links list gives an empty map.
	 */
	private Map<String, Map<String, List<String>>> loadLinkMap() {

		Map<String, Map<String, List<String>>> channalLinkMap = new HashMap<String, Map<String, List<String>>>();
		// key:通道的id,value:发送节点id到接收节点id列表的映射
		if (links != null && links.size() > 0) {

			Map<String, List<String>> map = null;
			for (NodeLink n : links) {// 循环得到这个系统中所有的线路。
				map = channalLinkMap.get(n.getChannal_id());// 得到该通道的线路映射。
				if (map == null)
					map = new HashMap<String, List<String>>();

				// The fresh list is discarded when the sender is already mapped, so receivers are
				// appended in link order and duplicates are kept.
				List<String> list = new ArrayList<String>();

				if (map.containsKey(n.getSnd_logic_node_id())) {
					list = map.get(n.getSnd_logic_node_id());
				}
				list.add(n.getRcv_logic_node_id());
				map.put(n.getSnd_logic_node_id(), list);
				channalLinkMap.put(n.getChannal_id(), map);
			}
			return channalLinkMap;
		}
		return channalLinkMap;
	}


	private void initManagerRouteTree(String mngNodeId) throws Exception {
		ManagerRouteTree managerTree = new ManagerRouteTree();

		String sql = "select l.id,l.code,l.parent_node_id,l.type,l.name,l.mng_node_id from logic_node l where l.id='" + mngNodeId + "' and l.record_state=1";

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			conn = SystemDbPool.getInstance().getConnection();
			NodeInfo nodeInfo = findNodeInfoById(sql, conn);
			// With no matching row the stored tree becomes null, which sends getNodeChannalPort to
			// the default ports.
			if (nodeInfo == null) {
				managerTree = null;
			} else {
				nodeInfo.addMsg(exchangeServers, serverIps, serverChannels);
				managerTree.addNodeInfo(nodeInfo);

				String childresSql = "select l.id,l.code,l.parent_node_id,l.type,l.name,l.mng_node_id from logic_node l where l.parent_node_id='" + nodeInfo.selfId + "' and l.record_state=1";

				// Selects the row whose id equals the management node's parent_node_id; as with
				// the other queries, only rows with record_state 1 are counted.
				String parentSql = "select l.id,l.code,l.parent_node_id,l.type,l.name,l.mng_node_id from logic_node l where l.id=(select parent_node_id from logic_node where id='" + nodeInfo.selfId + "') and l.record_state=1 ";
				// 循环遍历所有的节点
				loopParent(parentSql, conn, managerTree);
				// Children are attached beneath the tree's head, after the parent has been added.
				loopChildrens(childresSql, conn, managerTree, managerTree.getHead());
			}

			logger.debug("Init managerRouteTree finished.");

			managerRouteTree = managerTree;
		} catch (Exception e) {
			// On failure the assignment above is skipped, so managerRouteTree keeps its previous
			// value.
			throw new Exception("初始化节点树失败！失败原因：", e);
		} finally {
			// Statements and result sets are released inside the helpers; only the connection is
			// closed here.
			SystemJdbcTemplate.releaseConnection(pst, rs, conn);
		}

	}

	/**
	 * 得到 所有的孩子初始化树。
	 * @param sql
	 * @param conn
	 * @param managerTree 
	 * @param parent 
	 * @throws SQLException
	 */
	private void loopChildrens(String sql, Connection conn, ManagerRouteTree managerTree, RouteNode parent) throws SQLException {

		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();
			while (rs.next()) {
				String id = rs.getString("id");
				String code = rs.getString("code");
				String parentId = rs.getString("parent_node_id");
				String type = rs.getString("type");
				String selfName = rs.getString("name");
				String mngNodeId = rs.getString("mng_node_id");

				RouteNode childNode = new RouteNode();
				childNode.nodeInfo = new NodeInfo(id, code, selfName, parentId, type, mngNodeId);
				childNode.nodeInfo.addMsg(exchangeServers, serverIps, serverChannels);
				childNode.parent = parent;
				// The child list is created on first use, so a leaf node keeps a null childrens
				// list.
				if(parent.childrens == null){
					parent.childrens = new ArrayList<RouteNode>();
				}
				parent.childrens.add(childNode);
				// 是否有 儿子。
				String childresSql = "select l.id,l.code,l.parent_node_id,l.type,l.name,l.mng_node_id from logic_node l where l.parent_node_id='" + id + "' and l.record_state=1 ";
				// Recurses depth-first while rs is still open, so each tree level holds one open
				// statement on the shared connection.
				loopChildrens(childresSql, conn, managerTree, childNode);
			}
		} catch (SQLException e) {
			logger.error("init managerRouteTree error when loopChildrens: ", e);
			throw e;
		} finally {
			// A null connection is passed so that only the statement and result set close; the
			// caller still owns the connection.
			SystemJdbcTemplate.releaseConnection(pst, rs, null);
		}

	}

	private void loopParent(String sql, Connection conn, ManagerRouteTree managerTree) throws Exception {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			NodeInfo nodeInfo = findNodeInfoById(sql, conn);
			if (nodeInfo == null) {
				// Only one parent level is added; a management node without a parent adds nothing.
				return;
			}
			nodeInfo.addMsg(exchangeServers, serverIps, serverChannels);
			RouteNode parent = new RouteNode();
			parent.nodeInfo = nodeInfo;
			managerTree.addParent(parent);
		} catch (Exception e) {
			logger.error("init managerRouteTree error when loopParent: ", e);
			throw e;
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, rs, null);
		}
	}

	private NodeInfo findNodeInfoById(String sql, Connection conn) throws Exception {
		PreparedStatement pst = null;
		ResultSet rs = null;
		NodeInfo nodeInfo = null;
		try {
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();
			// If several rows match, the last one wins; no rows gives null.
			while (rs.next()) {
				String id = rs.getString("id");
				String code = rs.getString("code");
				String parentId = rs.getString("parent_node_id");
				String type = rs.getString("type");
				String selfName = rs.getString("name");
				String mngNodeId = rs.getString("mng_node_id");
				nodeInfo = new NodeInfo(id, code, selfName, parentId, type, mngNodeId);
			}
			return nodeInfo;
		} catch (SQLException e) {
			logger.error("findNodeInfoById error: ", e);
			throw e;
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, rs, null);
		}
	}

	public int getNodeChannalPort(String channalType) throws Exception {
		int port = 0;
		if(managerRouteTree==null){
			// Integer.parseInt throws NumberFormatException when the channel type has no entry in
			// defaultPortMap.
			port = Integer.parseInt(RouteTreeConext.getInstance().getDefaultPortMap().get(channalType));
		}else{
			// The lookup uses the local node code, which can differ from the management node id
			// used to build the tree.
			RouteNode node = managerRouteTree.findById(MngAgent.getSysConfiger().getLocalNodeCode());
			if (node == null) {
				port = Integer.parseInt(RouteTreeConext.getInstance().getDefaultPortMap().get(channalType));
			} else {

				if(channalType.equals(ServerChannalEnmu.JMX.toString())){
					String ips = node.findIps(null);
					if(ips!=null){
						// A JMX port is taken from the first address in the comma-separated list.
						String[] ip = ips.split(",");
						port =  node.findJmxPortByServerIp(ip[0]);
					}else{
						port = Integer.parseInt(RouteTreeConext.getInstance().getDefaultPortMap().get(channalType));
					}
				}else{
					try {
						String ip = node.findIp(channalType);
						port =  node.findChannalPortByServerIP(ip, channalType);  
					} catch (Exception e) {
						// 忽略，下面使用默认端口
					} finally {
						// 如果ip为空，或者port为空
						if (port == 0) {
							// A port still at 0, whether from an exception or no match, triggers a
							// lookup with a null IP; an exception from that lookup propagates to
							// the caller.
							logger.debug("not find can use ip,so use default port.");
							port = node.findChannalPortByServerIP(null, channalType);
						}
					}
				}
			
			}
		}	
		return port;
	}

	public Date getMaxExchangeServerTime() {
		return maxExchangeServerTime;
	}

	public void setMaxExchangeServerTime(Date maxExchangeServerTime) {
		this.maxExchangeServerTime = maxExchangeServerTime;
	}

	public Date getMaxServerIpTime() {
		return maxServerIpTime;
	}

	public void setMaxServerIpTime(Date maxServerIpTime) {
		this.maxServerIpTime = maxServerIpTime;
	}

	public Date getMaxServerChannalTime() {
		return maxServerChannalTime;
	}

	public void setMaxServerChannalTime(Date maxServerChannalTime) {
		this.maxServerChannalTime = maxServerChannalTime;
	}

	public Date getMaxLogicNodeTime() {
		return maxLogicNodeTime;
	}

	public Date getMaxNodeLinkTime() {
		return maxNodeLinkTime;
	}

	public void setMaxNodeLinkTime(Date maxNodeLinkTime) {
		this.maxNodeLinkTime = maxNodeLinkTime;
	}

	public void setMaxLogicNodeTime(Date maxLogicNodeTime) {
		this.maxLogicNodeTime = maxLogicNodeTime;
	}

	public Map<String,String> getDefaultPortMap() {
		// Returns the live map, so changes made by callers are seen here.
		return defaultPortMap;
	}

	public void setDefaultPortMap(Map<String, String> defaultPortMap) {
		this.defaultPortMap = defaultPortMap;
	}
	
	public Map<String, Map<String, List<String>>> getLinkMap() {
		// Recomputed from links on every call, so each caller gets a separate map.
		return loadLinkMap();
	}

	public List<ExchangeServer> getExchangeServers() {
		return exchangeServers;
	}
	
	public String getMngNodeId() {
		return mngNodeId;
	}

}
