/*
 * Models one node of the management route tree and carries control requests to neighbouring nodes
 * over either JMX or NIO clients. Address lookups chain together: findIps gathers a node's active
 * IPs, findIp picks a usable one, findServerIdByServerIp maps that IP back to its server, and the
 * port finders read that server's channel or agent port, falling back to the shared default port
 * map. The up methods send toward the parent, the down methods follow the request's route path one
 * hop, and the send methods go straight to a node looked up in the ManagerRouteTree held by
 * RouteTreeConext. Exceptions while sending are caught and returned as fail responses.
 */
package com.pelbevia.router.message;

import com.pelbevia.datasync.model.CommModel;
import com.pelbevia.datasync.model.ServerVo;
import com.pelbevia.dip.beans.ExchangeServer;
import com.pelbevia.dip.beans.ServerChannal;
import com.pelbevia.dip.beans.ServerIp;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.client.JMXMPContext;
import com.pelbevia.dip.mng.client.NIOClient;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.client.NodeAgentClient;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.RouterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对服务器节点进行抽象，保留了该节点信息和与该节点相关的路由节点
 */
public class RouteNode {

    private static final Logger logger = LoggerFactory.getLogger(RouteNode.class);
    /**
     * Link to the upper node; up and upNio send only when both this and nodeInfo.parentId are set.
     */
    public RouteNode parent;
    /**
     * Source of all server, IP and channel data for the lookups below; constructors that take no
     * NodeInfo leave it null, so it must be set before any lookup runs.
     */
    public NodeInfo nodeInfo;
    /**
     * Lower nodes of the tree; hasChildrens treats a null list and an empty list alike.
     */
    public List<RouteNode> childrens;

    public RouteNode(NodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    /**
     * Sets only the parent link; nodeInfo and childrens stay null.
     */
    public RouteNode(RouteNode localNode) {
        this.parent = localNode;
    }

    public RouteNode(List<RouteNode> childrens) {
        this.childrens = childrens;
    }

    public RouteNode() {

    }

    public boolean hasParent() {

        if (parent != null) {
            return true;
        }
        return false;
    }

    public boolean hasChildrens() {

        if (childrens != null && childrens.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Gathers the active IPs of every server of the node, then has RouterUtils choose one from the
     * comma-separated list using the configured IP test timeout and the channel type. It returns
     * null when the node has no active IP, but throws when active IPs exist and none of them is
     * usable.
     */
    public String findIp(String type) throws Exception {
        String ips = findIps(null);
        if (ips == null) {
            return null;
        }
        int timeOut = MngAgent.getSysConfiger().getIpTestTimeOut();
        String ip = RouterUtils.getCanUseIp(ips, timeOut, type);

        if (ip == null) {
            throw new Exception("not found can use ip from ips[" + ips + "].");
        }
        return ip;
    }

    /**
     * Same as findIp(type), but limited to the server whose ID equals serverId; a blank serverId
     * widens the search to all servers.
     */
    public String findIp(String type, String serverId) throws Exception {
        String ips = findIps(serverId);
        if (ips == null) {
            return null;
        }
        int timeOut = MngAgent.getSysConfiger().getIpTestTimeOut();
        String ip = RouterUtils.getCanUseIp(ips, timeOut, type);

        if (ip == null) {
            throw new Exception("not found can use ip from ips[" + ips + "].");
        }
        return ip;
    }

    /**
     * 根据服务器ID互联IP的状态获取对应的IP地址
     *
     * @return 以逗号分隔的IP地址，未找到时为null
     */
    public String findIps(String serverId) {

        // Only IPs with record_state 1 are kept; a blank serverId takes every server, otherwise
        // only the matching one. Example: IPs a (state 1), b (state 0) and c (state 1) build
        // "a,c,", and the trailing comma is cut to give "a,c".
        StringBuffer sb = new StringBuffer();

        List<ExchangeServer> servers = nodeInfo.getServers();
        Map<String, List<ServerIp>> serverIpMap = nodeInfo.getServerIpMap();

        // A null server list, or a server with no entry in serverIpMap, adds nothing and so leads
        // to the null return below.
        if (servers != null) {
            for (ExchangeServer es : servers) {
                if (StringUtils.isNotBlank(serverId)) {
                    if (serverId.equals(es.getId())) {
                        List<ServerIp> ipList = serverIpMap.get(es.getId());
                        if (ipList != null) {
                            for (ServerIp ip : ipList) {
                                if (ip.getRecord_state() == 1) {
                                    sb.append(ip.getIp()).append(",");
                                }
                            }
                        }
                    }
                } else {
                    List<ServerIp> ipList = serverIpMap.get(es.getId());
                    if (ipList != null) {
                        for (ServerIp ip : ipList) {
                            if (ip.getRecord_state() == 1) {
                                sb.append(ip.getIp()).append(",");
                            }
                        }
                    }
                }

            }
        }

        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        } else {
            logger.debug("not find ips from node[{}].", this.nodeInfo.selfName);
            return null;
        }
    }

    /**
     * 根据IP地址获取对应的通道端口
     *
     * @param serverIp
     * @return
     */
    public int findChannalPortByServerIP(String serverIp, String channalType) {
        // The server ID is derived from the IP, and that server's channel list is scanned for a
        // channal_id ending with channalType (for the NIO type, an ID ending in NIO). The first
        // match's port is returned.
        if (serverIp != null) {
            String serverId = findServerIdByServerIp(serverIp);
            if (nodeInfo.getServerChannalMap().size() > 0
                    && serverIp != null) {

                List<ServerChannal> serverChannals = nodeInfo.getServerChannalMap().get(serverId);

                if (serverChannals != null && serverChannals.size() > 0) {
                    for (ServerChannal sc : serverChannals) {
                        if (sc.getServer_id().equals(serverId) && sc.getChannal_id().endsWith(channalType)) {
                            return sc.getPort();
                        }
                    }
                }
            }
        }
        //使用默认的端口号
        if (RouteTreeConext.getInstance().getDefaultPortMap().containsKey(channalType)) {
            // When no channel matches, the default port for the type is parsed from its string
            // form, so a non-numeric default throws NumberFormatException; a missing default
            // yields 0.
            return Integer.parseInt(RouteTreeConext.getInstance().getDefaultPortMap().get(channalType));
        } else {
            logger.warn("not find channalPort by serverIp.");
            return 0;
        }
    }

    /**
     * 根据服务器ip获取其管理端口
     *
     * @param serverIp
     * @return
     */
    public int findJmxPortByServerIp(String serverIp) {

        // Returns the management agent port of the server owning the IP; an unknown IP or server
        // falls back to the JMX default and then to 0.
        String serverId = findServerIdByServerIp(serverIp);
        if (serverId != null) {
            List<ExchangeServer> servers = nodeInfo.getServers();
            if (servers != null && servers.size() > 0) {
                for (ExchangeServer es : servers) {
                    if (serverId.equals(es.getId())) {
                        return es.getMng_agent_port();
                    }
                }
            }

        }
        //使用默认的端口号
        if (RouteTreeConext.getInstance().getDefaultPortMap().containsKey(ServerChannalEnmu.JMX.toString())) {
            return Integer.parseInt(RouteTreeConext.getInstance().getDefaultPortMap().get(ServerChannalEnmu.JMX.toString()));
        } else {
            logger.warn("this nodeDB has no channal msg.");
            return 0;
        }

    }

    /**
     * 通过服务器IP获取其ID
     *
     * @param serverIp
     * @return
     */
    public String findServerIdByServerIp(String serverIp) {

        // Returns the key of the first server list, in the map's iteration order, that holds an IP
        // equal to serverIp; no match or an empty map gives null.
        Set<String> keys = nodeInfo.serverIpMap.keySet();
        if (keys != null && keys.size() > 0) {
            for (String key : keys) {
                List<ServerIp> ips = nodeInfo.serverIpMap.get(key);
                if (ips != null && ips.size() > 0) {
                    for (ServerIp ip : ips) {
                        if (ip.getIp().equals(serverIp)) {
                            return key;
                        }
                    }
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * 从该节点获得其数据同步项
     *
     * @throws Exception
     */
    public CommModel getCommModel(String serverId) throws Exception {

        // Builds the sync description for this node: its type and node ID, plus one ServerVo per
        // server, or only for the server matching a non-blank serverId. Each entry gets an IP
        // chosen for AUTO_SYNC and the AUTO_SYNC channel port on that IP. findIp's exception for
        // unusable IPs passes to the caller, while a server with no active IPs gets a null IP and
        // the default AUTO_SYNC port or 0.
        CommModel cm = new CommModel();
        cm.setType(this.nodeInfo.type);

        List<ServerVo> svList = new ArrayList<ServerVo>();
        if (this.nodeInfo.getServers().size() > 0) {
            for (ExchangeServer es : this.nodeInfo.getServers()) {
                if (StringUtils.isNotBlank(serverId)) {
                    if (serverId.equals(es.getId())) {
                        ServerVo sv = new ServerVo();
                        sv.setServerId(es.getId());
                        sv.setIp(this.findIp(ServerChannalEnmu.AUTO_SYNC.toString(), es.getId()));
                        sv.setPort(findChannalPortByServerIP(sv.getIp(), ServerChannalEnmu.AUTO_SYNC.toString()));
                        svList.add(sv);
                    }
                } else {
                    ServerVo sv = new ServerVo();
                    sv.setServerId(es.getId());
                    // With no serverId, each server's IP is picked from that server's own IPs.
                    sv.setIp(this.findIp(ServerChannalEnmu.AUTO_SYNC.toString(), es.getId()));
                    sv.setPort(findChannalPortByServerIP(sv.getIp(), ServerChannalEnmu.AUTO_SYNC.toString()));
                    svList.add(sv);
                }
            }
        }

        cm.setSvList(svList);
        cm.setNodeId(nodeInfo.selfId);
        return cm;
    }

    /**
     * 向上路由发送JMX消息，没有父节点时直接返回空响应
     *
     * @param req
     * @return
     */
    public ControlResponse up(ControlRequest req) {

        ControlResponse resp = new ControlResponse();

        // A node without a parent ID or a parent link returns an empty response, and nothing is
        // sent.
        if (StringUtils.isEmpty(nodeInfo.parentId)) {
            return resp;
        }
        if (this.parent == null) {
            return resp;
        }

        NodeAgentClient nc = null;
        try {

            ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
            // A request with known endpoints but no route path gets the first TLQ path the tree
            // finds from fromNode to toNode, so the nodes above can route it with down.
            if (tree != null
                    && req.getRoutePath() == null
                    && req.getFromNode() != null
                    && req.getToNode() != null) {
                List<String> list = tree
                        .findRoutePaths(req.getFromNode(),
                                req.getToNode(),
                                ServerChannalEnmu.TLQ.toString());
                if (list != null && list.size() > 0) {
                    req.setRoutePath(list.get(0));
                }
            }
            // The client is built for the parent with a null server ID and is closed in finally
            // whether control succeeds or fails.
            nc = JMXMPContext.buildNodeAgentClient(parent, null);
            resp = nc.control(req);
        } catch (Exception e) {
            logger.error("send JMXMsg up[{}] occur error :", req, e);
            // Any exception while routing or sending becomes a fail response carrying the
            // exception message.
            resp = ControlResponse.constructFailResponse(e.getMessage());
        } finally {
            try {
                if (nc != null) {
                    nc.close();
                }
                nc = null;
                req = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return resp;

    }

    /**
     * 向下路由发送JMX消息
     * 根据req中的routePath找到下一个节点并发送，
     * 找不到下一个节点时使用req属性中的ips和port进行连接
     *
     * @param req
     */
    public ControlResponse down(ControlRequest req, String serverId) {

        ControlResponse resp = new ControlResponse();
        // The next hop is derived from this node's ID and the route path. When the next hop is the
        // target node, the request is marked as needing no further routing; getToNode must be
        // non-null here because equals is called on it.
        String nextNodeId = RouterUtils.getNextNode(nodeInfo.selfId, req.getRoutePath());
        if (req.getToNode().equals(nextNodeId)) {
            req.setNotNeedRoute(true);
        }

        ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
        // With no route tree available, an empty response is returned before any connection is
        // made.
        if (tree == null) {
            return resp;
        }

        NodeAgentClient nc = null;
        try {
            // Without a next hop, the request must carry "ips" and "port" properties, and the
            // port's string form is parsed as an int; a missing value gives response code -1.
            if (nextNodeId == null) {
                logger.debug("not find nextNodeId by routhPath:[{}].",
                        req.getRoutePath());
                Object ip = req.getProperties().get("ips");
                Object port = req.getProperties().get("port");
                if (ip == null || port == null) {
                    resp.setResposneContent("getNextNode is null,"
                            + "change use ip and port to connect. "
                            + "but ip or port is null.");
                    resp.setResponseCode(-1);
                    return resp;
                }

                logger.debug("use ip[{}] and port[{}] to connect jmx:[{}],",
                        ip, port);
                nc = JMXMPContext.getNodeAgentClient(ip.toString(),
                        Integer.parseInt(port.toString()));
            } else {
                // A next hop whose data is not yet in the local tree gives code -1 and a message
                // asking the user to wait for the node data to sync.
                RouteNode nextNode = tree.findById(nextNodeId);
                if (nextNode == null) {
                    resp.setResponseCode(-1);
                    resp.setResposneContent("节点[" + nextNodeId + "]的信息尚未同步至节点["
                            + nodeInfo.selfName + "],请等待1分钟后再执行初始化操作.");
                    return resp;
                }
                // The serverId given to down is passed to the client factory together with the
                // next node.
                nc = JMXMPContext.buildNodeAgentClient(nextNode, serverId);
            }
            resp = nc.control(req);
        } catch (Exception e) {
            logger.error("send JMXMsg down[{}] occur error :", req, e);
            resp = ControlResponse.constructFailResponse(e.getMessage());
        } finally {
            try {
                if (nc != null) {
                    nc.close();
                }
                nc = null;
                req = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return resp;
    }

    /**
     * 向该路由节点发送消息
     *
     * @param request
     * @return
     */
    public ControlResponse send(ControlRequest request, String destNodeId) {
        // The destination must be present in the tree, though the client is then built from its ID
        // alone; a missing tree or node yields an empty response.
        ControlResponse resp = new ControlResponse();
        ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
        if (tree == null) {
            return resp;
        }
        RouteNode nextNode = tree.findById(destNodeId);
        if (nextNode == null) {
            return resp;
        }
        NodeAgentClient nc = null;
        try {
            nc = JMXMPContext.buildNodeAgentClient(destNodeId);
            resp = nc.control(request);
        } catch (Exception e) {
            logger.error("send JMXMsg[{}] occur error :", request, e);
            resp = ControlResponse.constructFailResponse(e.getMessage());
        } finally {
            try {
                if (nc != null) {
                    nc.close();
                }
                nc = null;
                request = null;
            } catch (IOException e) {
                logger.error("NodeAgentClient close error :", e);
            }

        }
        return resp;
    }

    /**
     * NIO counterpart of up: the same parent checks and route-path filling, but the client comes
     * from buildNIOClient with the parent node.
     */
    public ControlResponse upNio(ControlRequest req) {

        ControlResponse resp = new ControlResponse();

        if (StringUtils.isEmpty(nodeInfo.parentId)) {
            return resp;
        }
        if (this.parent == null) {
            return resp;
        }

        NIOClient nc = null;
        try {

            ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
            if (tree != null
                    && req.getRoutePath() == null
                    && req.getFromNode() != null
                    && req.getToNode() != null) {
                List<String> list = tree
                        .findRoutePaths(req.getFromNode(),
                                req.getToNode(),
                                ServerChannalEnmu.TLQ.toString());
                if (list != null && list.size() > 0) {
                    req.setRoutePath(list.get(0));
                }
            }
            nc = buildNIOClient(parent);
            resp = nc.control(req);
        } catch (Exception e) {
            logger.error("send NIOMsg up[{}] occur error :", req, e);
            resp = ControlResponse.constructFailResponse(e.getMessage());
        }

        return resp;

    }

    /**
     * NIO counterpart of down without a server ID: the next node is looked up in the tree, and its
     * NIO IP and port are used.
     */
    public ControlResponse downNIO(ControlRequest req) {

        ControlResponse resp = new ControlResponse();
        String nextNodeId = RouterUtils.getNextNode(nodeInfo.selfId, req.getRoutePath());
        if (req.getToNode().equals(nextNodeId)) {
            req.setNotNeedRoute(true);
        }

        ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
        if (tree == null) {
            return resp;
        }

        NIOClient nc = null;
        try {
            if (nextNodeId == null) {
                logger.debug("not find nextNodeId by routhPath:[{}].",
                        req.getRoutePath());
                Object ip = req.getProperties().get("ips");
                Object port = req.getProperties().get("port");
                if (ip == null || port == null) {
                    resp.setResposneContent("getNextNode is null,"
                            + "change use ip and port to connect. "
                            + "but ip or port is null.");
                    resp.setResponseCode(-1);
                    return resp;
                }

                logger.debug("use ip[{}] and port[{}] to connect nio:[{}],",
                        ip, port);
                nc = getNIOClient(ip.toString(), Integer.parseInt(port.toString()));
            } else {
                RouteNode nextNode = tree.findById(nextNodeId);
                nc = buildNIOClient(nextNode);
            }
            resp = nc.control(req);
        } catch (Exception e) {
            logger.error("send NIOMsg down[{}] occur error :", req, e);
            resp = ControlResponse.constructFailResponse(e.getMessage());
        }

        return resp;
    }

    /**
     * Checks that the destination exists in the tree, then connects through buildNIOClient by ID.
     */
    public ControlResponse sendNio(ControlRequest request, String destNodeId) {
        ControlResponse resp = new ControlResponse();
        RouteNode nextNode = RouteTreeConext.getInstance().getManagerRouteTree().findById(destNodeId);
        if (nextNode == null) {
            return resp;
        }
        NIOClient nc = null;
        try {
            nc = buildNIOClient(destNodeId);
            resp = nc.control(request);
        } catch (Exception e) {
            logger.error("send NIOMsg[{}] occur error :", request, e);
            resp = ControlResponse.constructFailResponse(e.getMessage());
        }
        return resp;
    }

    /**
     * An ID not found in the tree falls back to a client for the local node's parent.
     */
    private NIOClient buildNIOClient(String nodeId) throws Exception {

        RouteNode destNode = RouteTreeConext.getInstance()
                .getManagerRouteTree().findById(nodeId);
        if (destNode == null) {
            return buildParentNIOClient();
        }
        return buildNIOClient(destNode);
    }

    private NIOClient buildParentNIOClient() throws Exception {
        NIOClient nc = null;
        // The parent is found from the configured local node code, not from this object's parent
        // field; a missing parent or IP yields null.
        RouteNode p = RouteTreeConext.getInstance().getManagerRouteTree().findParentNode(MngAgent.getSysConfiger().getLocalNodeCode());
        if (p == null) {
            logger.warn("routeNode is null!");
            return null;
        }
        String ip = p.findIp(ServerChannalEnmu.NIO.toString());
        if (StringUtil.isEmptyStr(ip)) {
            logger.warn("ip is null!");
            return null;
        }
        int port = p.findChannalPortByServerIP(ip, ServerChannalEnmu.NIO.toString());
        nc = getNIOClient(ip, port);
        return nc;
    }

    /**
     * The IP is chosen for the NIO type, then the port of the NIO channel on that IP's server, or
     * else the NIO default port.
     */
    private NIOClient buildNIOClient(RouteNode routeNode) throws Exception {
        String ip = routeNode.findIp(ServerChannalEnmu.NIO.toString());
        if (StringUtil.isEmptyStr(ip)) {
            logger.warn("ip is null!");
            return null;
        }
        int port = routeNode.findChannalPortByServerIP(ip,
                ServerChannalEnmu.NIO.toString());
        return getNIOClient(ip, port);
    }

    /**
     * Delegates to the NIOContext singleton, giving only the ip and the port.
     */
    private NIOClient getNIOClient(String ip, int port) {
        return NIOContext.getInstance().getNIOClient(null, null, null, ip, port);
    }
}
