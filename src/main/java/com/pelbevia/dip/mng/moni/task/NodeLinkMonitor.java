/*
 * Checks whether each remote node linked from the monitored node can be reached over TLQ and turns
 * the result into a Normal or Alert state. read() builds one raw state per distinct remote node,
 * and getObjectState resolves that node's IPs in the route tree and tries a TLQ connection to
 * each. The surrounding AbstractMoniTask drives the calls and uses moniConf and the state
 * factories.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.MoniObjectOriState;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.channel.spi.tlq.TLQConnBeanFactory;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.error.ErrorContent;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.router.message.ServerChannalEnmu;
import com.pelbevia.tlq.base.TlqException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLinkMonitor extends AbstractMoniTask {

	private Logger logger = LoggerFactory.getLogger(NodeLinkMonitor.class);

	@Override
	public String getErrorCode() {
		return ErrorContent.NODELINKError.NODELINK.getKeyCode();
	}

	@Override
	protected List<MoniObjectOriState> read() throws Exception {
		List<MoniObjectOriState> states = new ArrayList<MoniObjectOriState>();

		// Only active links (record_state 1) sent from the monitored node are read.
		String sql = "select id,name,rcv_logic_node_id,create_node_id from node_link where snd_logic_node_id = ? and record_state = 1";
		List<Map<String, Object>> results = SystemJdbcTemplate.findList(sql, new Object[] { moniConf.getLogic_node_id() });
		String remoteNodeId = "";
		Map<String, String> remote = new HashMap<String, String>();
		if (results != null && results.size() > 0) {
			for (Map<String, Object> map : results) {
				String rcvLogicNodeId = (String) map.get("rcv_logic_node_id");
				String createNodeId = (String) map.get("create_node_id");
				remoteNodeId = createNodeId;// 获取当前节点创建链路时对应远程节点
				// Links are deduplicated by create_node_id; e.g. rows (L1,N2), (L2,N2), (L3,N3)
				// yield two states, for links L1 and L3.
				if (remote.containsKey(remoteNodeId)) {
					continue;
				}
				remote.put(remoteNodeId, "");
				MoniObjectOriState state = newMoniObjectOriState();
				state.setSource((String) map.get("id"));
				state.setMonitorType(MoniObjects.NODELINK.getValue());
				// The receiving node id is stored as the management node id and the creating node
				// as the node to check.
				state.setMngNodeId(rcvLogicNodeId);
				state.setLogic_node_id(remoteNodeId);
				states.add(state);
			}
		}

		return states;
	}

	@Override
	protected MoniObjectState getObjectState(MoniObjectOriState oriState) {
		String destNodeId = oriState.getLogic_node_id();

		MoniObjectState state = newMoniObjectState(oriState);

		ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
		if (managerRouteTree == null) {
			logger.info("the managerRouteTree is null!");
			// Returning null means no state is produced when the route tree is not loaded.
			return null;
		}

		RouteNode routeNode = managerRouteTree.findById(destNodeId);

		int status = NodeLinkState.Normal.getState();

		// A missing node, missing IP string or one of four characters or fewer counts as broken
		// without any connection attempt.
		if (routeNode == null || routeNode.findIps(null) == null || routeNode.findIps(null).length() <= 4) {
			status = NodeLinkState.BROKEN.getState();
		} else {
			String ips = routeNode.findIps(null);
			String[] ipArr = ips.split(",");
			for (String ip : ipArr) {
				// Each IP is tried on its own TLQ channel port; the first success stops the loop
				// with Normal.
				int port = routeNode.findChannalPortByServerIP(ip, ServerChannalEnmu.TLQ.toString());
				String qcuName = "qcu1";
				String workType = "monitorType";
				try {
					TLQConnBeanFactory.getInstance().getTqlConn(ip, port, qcuName, workType);
					status = NodeLinkState.Normal.getState();
					// 任一地址连接成功即结束检测
					break;
				} catch (TlqException e) {
					logger.info("Can not connect to ip[{}]:[{}] qcuName[{}] workType[{}] tlq server!", ip, port, qcuName, workType);
				} finally {
					try {
						// The connection is released whether or not it opened.
						TLQConnBeanFactory.getInstance().releaseTlqConn(ip, workType);
					} catch (TlqException e) {
						logger.error("Can not connect to ip[{}]:[{}] qcuName[{}] workType[{}] tlq server!", ip, port, qcuName, workType);
					}
				}
				// Reached only after a failed attempt, so if every IP fails the state ends as
				// BROKEN.
				status = NodeLinkState.BROKEN.getState();
			}
		}

		state.setState(status);
		String alertType = null;
		String alertContent = null;
		// BROKEN gets an Alert with content naming the link id; Normal carries no content.
		if (NodeLinkState.Normal.getState() == state.getState()) {
			alertType = AlertType.Normal.toString();
		} else if (NodeLinkState.BROKEN.getState() == state.getState()) {
			alertType = AlertType.Alert.toString();
			alertContent = new StringBuilder().append("链路[id=").append(state.getSource()).append("]不可用").toString();
		}
		state.setAlert_type(alertType);
		state.setAlert_content(alertContent);
		return state;
	}

}
