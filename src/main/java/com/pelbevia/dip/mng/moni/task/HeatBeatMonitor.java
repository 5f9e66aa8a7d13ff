/*
 * Runs as a Quartz job that tracks heartbeats between nodes of the management route tree and
 * reports this node's own heartbeat upward. On a management node, each round registers every child
 * server in the shared hearTime map and reloads its last known state from system_monitor_data. It
 * then compares each server's last heartbeat time against a per-object timeout, writing a Normal
 * record or raising an alert when the state flips. updateHearBeat is the entry point that
 * refreshes a timestamp when a child's heartbeat arrives. Every node with a parent then sends its
 * own sys_heart request toward its management node.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.context.CorePool;
import com.pelbevia.dip.beans.ExchangeServer;
import com.pelbevia.dip.beans.HearBeatInfo;
import com.pelbevia.dip.beans.MoniObjectConf;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.beans.SystemMonitorData;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.error.ErrorContent;
import com.pelbevia.dip.error.MonitorUtils;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.client.NIOClient;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.dip.util.StringUtil;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteConstants;
import com.pelbevia.router.message.RouteNode;
import com.pelbevia.verison.Version;
import com.pelbevia.verison.VersionFactory;
import com.pelbevia.verison.VersionHeart;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 心跳采集监控类
 */
@DisallowConcurrentExecution
public class HeatBeatMonitor implements Job {
	/**
	 * 心跳间隔时间
	 */
	public final static long heartBeatInterval = MngAgent.getSysConfiger().getHeartBeatInterval();
	
	/**
	 * 最大允许的心跳间隔时间
	 */
	public final static long maxHeartBeatInterval = MngAgent.getSysConfiger().getMaxHeartBeatInterval();
	
	/**
	 * 监控自定义异常信息提示
	 */
	public static final String failHeartBeatMsg = ErrorContent.SysError.SYSSTATE.getKeyValue();
	
	/**
	 * 轮询标识，避免上一轮未结束时开启新一轮轮询
	 */
	public static boolean isRun = true;
	
	public static boolean isFirstRun = false;

	private static final Logger logger = LoggerFactory.getLogger(HeatBeatMonitor.class);

	/**
	 * 服务器对应的心跳时间记录
	 */
	private static Map<String, HearBeatInfo> hearTime = new ConcurrentHashMap<String, HearBeatInfo>();
	
	//存储当前服务id上一次上传的状态
	private static Map<String, StateInfo> nodeStateMap = new HashMap<String, StateInfo>();

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			if (isRun) {
				isRun = false;
				run();
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so one bad round never stops the schedule; the
			// next trigger simply runs again.
			logger.error("error:", e);
		} finally {
			// Reset in finally so an exception inside run() cannot leave the flag false and block
			// every later round.
			isRun = true;
		}
	}

	/**
	 * 执行本轮心跳采集，向上报送本轮采集状态
	 * @throws Exception
	 */
	private void run() throws Exception {
		/**
		 * 确定节点拓扑结构是否完整
		 */
		ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
		// The route tree may not be loaded yet; nothing is collected or reported until it is.
		if (mrt == null) {
			return;
		}
		/**
		 * 读取本地节点信息
		 */
		String locNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		String locServerId = MngAgent.getSysConfiger().getLocalServerId();
		RouteNode node = mrt.findById(locNodeId);
		// If the local node is not in the tree, this round does nothing.
		if (node == null) {
			return;
		}
		// Monitoring configs of type NODE_STATE, reloaded every round and looked up below by node
		// id.
		Map<String, MoniObjectConf> confMap = MngAgent.getPlatformTool()
				.list2MapMoniObjectConf(
						MngAgent.getPlatformTool().qryMoniObjectConf(null, "NODE_STATE"));
		
        //查询本轮采集的节点状态信息
		if (node.nodeInfo.getType().equals("M")) {
			/**
			 * 管理节点：加载当前节点关联节点
			 */
			loopNodeState(node, confMap);
			
			// 对比各服务器的心跳时间，处理状态变化
			if (hearTime.size() != 0) {
				// Walks every server ever registered by loopNodeState, including those whose node
				// has since left the tree; those are skipped below because their config is gone.
				Iterator<Map.Entry<String, HearBeatInfo>> it = hearTime.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, HearBeatInfo> ent = it.next();
					String key = ent.getKey();
					// 取到nodeId
					String nodeId = getNodeIdFromKey(key);
					HearBeatInfo info = ent.getValue();
					// 从配置表中获取对应的conf
					MoniObjectConf conf = confMap.get(nodeId);

					// A key with no matching config is left in hearTime but produces no state
					// change.
					if (conf == null) {
						logger.debug("Not find conf nodeId[{}],this node maybe has deleted.", nodeId);
						continue;
					}
					//日志记录时延情况
					int r = compareTime(info.getCurrent(), conf);
					// The stored state was reloaded from system_monitor_data by loopNodeState this
					// same round, so a transition is detected against the persisted alert record
					// rather than only against memory.
					StateInfo stateInfo = nodeStateMap.get(key);
					logger.debug("nodemap state:[{}] , state : [{}] compare ret :[{}]", key, nodeStateMap.get(key), r);
					// Without a stored state no record is written in either direction.
					if (r == AbstractMoniTask.NodeState.Online.getState()) {
						/**
						 * 服务器在线
						 */
						if (stateInfo != null) {
							// Only an OffLine to Online flip writes a Normal record; an
							// already-online server produces nothing, so repeated rounds do not
							// duplicate records.
							if( stateInfo.getStat() == AbstractMoniTask.NodeState.OffLine.getState()) {
								//服务器从离线状态修改为在线，清除告警消息
								stateInfo.setStat(AbstractMoniTask.NodeState.Online.getState());
								SystemMonitorData smd = new SystemMonitorData();
								smd.setOpTime(new Date());
								smd.setNodeId(info.getNodeId());
								smd.setSource(info.getServerId());
								smd.setMoniObjectId(info.getObjectId());
								smd.setMonitorType(MoniObjects.NODE_STATE.getValue());
								smd.setMngNodeId(info.getMngNodeId());
								smd.setErrorMsg(AbstractMoniTask.AlertType.Normal.toString());
								MonitorUtils.operateMonitorData(smd);
							}

						}
						continue;
					} else if (r == AbstractMoniTask.NodeState.OffLine.getState()) {
						/**
						 * 服务器离线
						 */
						if (stateInfo != null) {
							// Only an Online to OffLine flip raises an alert, so a server that
							// stays silent is alerted once per flip rather than every round.
							if (stateInfo.getStat() == AbstractMoniTask.NodeState.Online.getState()) {
								//服务器从在线状态修改为离线，生成告警信息
								stateInfo.setStat(AbstractMoniTask.NodeState.OffLine.getState());
								//记录告警信息
								MoniObjectState alertState = new MoniObjectState();
								alertState.setLogic_node_id(info.getNodeId());
								alertState.setObject_id(info.getObjectId());
								alertState.setMoni_object_conf_id(info.getObjectconfId());
								alertState.setAlert_time(new Date());
								alertState.setSource(info.getServerId());
								alertState.setMonitorType(MoniObjects.NODE_STATE.getValue());
								alertState.setMngNodeId(info.getMngNodeId());
								alertState.setState(AbstractMoniTask.NodeState.OffLine.getState());
								alertState.setAlert_type(AbstractMoniTask.AlertType.Alert.toString());
								// For example, node name A and server name S give the content
								// 节点[A]下的服务器[S]失去联系.
								String alertContent = new StringBuilder().append("节点[")
										.append(info.getNodeName()).append("]下的服务器[")
										.append(info.getServerName())
										.append("]失去联系").toString();
								alertState.setAlert_content(alertContent);
								doAlert(alertState);
							}

						}
					}

				}
			}
			//向上级上报本级服务器的节点状态
			if (node.parent != null) {
				// A management node that has its own parent also reports its own heartbeat upward,
				// after checking its children.
				RouteNode parentNode = node.parent;
				MoniObjectConf nodeConf = confMap.get(node.nodeInfo.getSelfId());
				dohearBeat(node, locServerId, parentNode.nodeInfo.getSelfId(), nodeConf);
			}
		} else {
			/**
			 * 非管理节点，向上级管理节点上报自己的状态
			 */
			RouteNode parentNode = node.parent;
			// The root of the tree has nobody to report to.
			if (parentNode == null) {
				return;
			}
			MoniObjectConf nodeConf = confMap.get(node.nodeInfo.getSelfId());
			dohearBeat(node, locServerId, parentNode.nodeInfo.getSelfId(), nodeConf);
		}

	}
	
	//记录告警信息
	private void doAlert(MoniObjectState alertState) {
		// Copies the alert fields into a new monitor record with a random id; fields with no
		// meaning for a heartbeat alert are explicitly nulled.
		SystemMonitorData smd = new SystemMonitorData();
		smd.setId(StringUtil.getRandomId());
		smd.setNodeId(alertState.getLogic_node_id());
		smd.setOpTime(alertState.getAlert_time());
		smd.setSource(alertState.getSource());
		smd.setTarget(null);
		smd.setAction(null);
		smd.setErrorMsg(alertState.getAlert_type());
		smd.setMonitorContext(alertState.getAlert_content());
		smd.setPkInfo(null);
		smd.setFileName(null);
		smd.setMoniObjectId(alertState.getObject_id());
		smd.setMonitorType(alertState.getMonitorType());
		smd.setFlowStage(null);
		smd.setMngNodeId(alertState.getMngNodeId());

		MonitorUtils.operateMonitorData(smd);
	}
	
	/**
	 * 状态对比
	 * 
	 * @param upTime  最近一次心跳时间
	 * @param conf
	 * @return 超时返回1，否则返回0
	 */
	private int compareTime(Long upTime, MoniObjectConf conf) {
		// A missing timestamp is treated as timed out.
		if (upTime == null) {
			return 1;
		}

		// Example: now 100000 ms, last heartbeat 60000 ms, allowed interval 30000 ms gives 10000,
		// which is positive, so 1 (timed out) is returned.
		long ret = System.currentTimeMillis() - upTime - getHartBeatInterval(conf);
		logger.debug(new StringBuilder().append("compare result : [").append(ret)
				.append("] for nodeId :[{}] current time : [{}]").toString(), conf.getLogic_node_id(), upTime);
		if (ret > 0) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * 功能简述：获取每次心跳时间间隔
	 * @param conf
	 * @return long，心跳时间
	 */
	private long getHartBeatInterval(MoniObjectConf conf) {
		try {
			// Without a config the global maximum interval from system configuration is used.
			if (conf == null) {
				return maxHeartBeatInterval;
			}
			int time = conf.getInterval_time();
			String unit = conf.getInterval_unit();
			// The configured interval is tripled, so a server may miss up to three heartbeats;
			// e.g. 10 seconds gives 30000 ms. An unrecognised unit falls back to the maximum.
			if ("second".equals(unit.toLowerCase())) {
				return time * 1000 * 3;
			} else if ("minute".equals(unit.toLowerCase())) {
				return time * 1000 * 60 * 3;
			} else if ("hour".equals(unit.toLowerCase())) {
				return time * 1000 * 60 * 60 * 3;
			}

			return maxHeartBeatInterval;
		} catch (Exception e) {
			// Reached, for example, when the unit is null; conf is non-null here because a null
			// conf returned earlier.
			logger.error(new StringBuilder().append("Can't get HartBeatInterval for node[")
					.append(conf.getLogic_node_id()).append("]").toString(), e);
			return maxHeartBeatInterval;
		}
	}

	/**
	 * 
	 * 功能简述：向父节点发送心跳
	 * 
	 * @param node
	 * @param locServerId
	 * @param destNodeId
	 * @param conf
	 * @throws Exception
	 */
	private void dohearBeat(RouteNode node, String locServerId, String destNodeId, MoniObjectConf conf)
			throws Exception {
		// The client connects to the parent node, while the route path set below leads to the
		// management node.
		NIOClient client = null;
		try {
			//新建NIO客户端连接父节点，向父节点发送心跳
			client = NIOContext.getInstance().buildNIOClient(destNodeId);
			ControlRequest request = new ControlRequest();
			// sys_heart is the control code whose receiver is expected to call updateHearBeat with
			// these properties.
			request.setControlCode("sys_heart");
			request.addProperty("nodeId", node.nodeInfo.getSelfId());
			request.addProperty("serverId", locServerId);
			// A null conf fails here and is rethrown as an Exception, which execute() logs.
			request.addProperty("objectconfId", conf.getId());
			request.addProperty("objectId", conf.getObject_id());
			request.addProperty("nodeName", node.nodeInfo.getSelfName());
			request.addProperty("mngNodeId", node.nodeInfo.getMngNodeId());
			request.addProperty("versionSelf", "3.1.2.0");
			request.addProperty("versionPath", VersionFactory.versionNodePath);
			// Empty list unless the version list changed, see getVersionHeatList.
			request.addProperty("versionHeart", JsonHelper.toJson(getVersionHeatList()));
			
			ManagerRouteTree mrt = RouteTreeConext.getInstance().getManagerRouteTree();
			// If the tree vanished since run() checked it, the heartbeat is silently not sent.
			if (mrt == null) {
				logger.info("The ManagerRouteTree is null!");
				return;
			}
			//设置发往管理节点的路由
			request.setFromNode(node.nodeInfo.getSelfId());
			request.setToNode(node.nodeInfo.getMngNodeId());
			request.setOnlyUseOneTranscation(true);
			request.setDataMngNodeId(node.nodeInfo.getMngNodeId());
			// Uses the REPORT route from this node to its management node; one transaction only.
			String routePath = mrt.findManagerRoutePath(node.nodeInfo.getSelfId(), node.nodeInfo.getMngNodeId(),
					RouteConstants.REPORT);
			request.setRoutePath(routePath);
			client.control(request);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	
	/**
	 * 心跳更新和替换
	 * @param key
	 * @param info
	 */
	public static void updateHearBeat(String key, HearBeatInfo info) {
		// The time is the receiver's clock at arrival, not the sender's, so compareTime compares
		// local times only.
		info.setCurrent(System.currentTimeMillis());
		logger.debug("sysheart key: [{}] update current time : [{}]", key, info.getCurrent());
		// Unknown keys are dropped: only servers already registered by loopNodeState are tracked,
		// so a heartbeat arriving before the first round is ignored.
		if (hearTime.containsKey(key)) {
			hearTime.put(key, info);
		}
	}
	
	/**
	 * 功能简述：通过key，获取key对应的nodeId
	 * @param key
	 * @return String nodeId
	 */
	private static String getNodeIdFromKey(String key) {
		String nodeId = null;
		// For key "n1,s1" this gives "n1"; a blank key or one without a comma gives null.
		if (StringUtils.isNotBlank(key) && key.contains(","))
			nodeId = key.substring(0, key.indexOf(","));
		return nodeId;
	}
	
	/**
	 * 判断当前版本队列与副本相比是否有变化
	 * @param copyList
	 * @param list
	 * @return boolean 有变化返回true
	 */
	private static boolean existNowVersions(List<Version> copyList, List<Version> list) {

		// Returns true when the sizes differ or when any current version is absent from the copy;
		// equal size with every element present means no change.
		if (list.size() == copyList.size()) {
			for (final Version ver : list) {
				if (!ver.exists(copyList)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * 获取版本相关信息
	 * @return List<VersionHeart> 版本心跳的队列集合
	 */
	private List<VersionHeart> getVersionHeatList() {

		List<VersionHeart> vlist = new ArrayList<VersionHeart>();
		VersionFactory versionFactory = VersionFactory.getInstance();
		List<Version> copyList = versionFactory.getCopyList();
		List<Version> list = versionFactory.getList();
		//版本队列没有变化时不上报版本信息
		if (!existNowVersions(copyList, list))
			return vlist;
		//添加其他版本的相关信息
		for (Version ver : list) {
			// Only new versions with no error message are reported, each as its md5 and version
			// string.
			if (StringUtil.isEmptyStr(ver.getErrorMsg()) && ver.isNewVersion()) {   //判断新版本是否添加到vlist
				VersionHeart vh = new VersionHeart();
				vh.setMd5(ver.getMd5());
				vh.setVersion(ver.getVersion());
				vlist.add(vh);
			}
		}
		return vlist;
	}
	/**
	 * 加载当前节点关联节点
	 * @param node
	 * @param confMap
	 * @throws SQLException
	 */
	private void loopNodeState(RouteNode node, Map<String, MoniObjectConf> confMap) throws SQLException {
				// Only direct children of the management node are checked, not deeper descendants.
				List<RouteNode> childrens = node.childrens;
				if(childrens == null || childrens.size() == 0 )
					return;
				for (int i = 0; i < childrens.size(); i++) {
					RouteNode rn = childrens.get(i);
					if(rn == null) {
						continue;
					}
					MoniObjectConf conf = confMap.get(rn.nodeInfo.selfId);
					if (conf == null) {
						continue;
					}
					for (ExchangeServer es : rn.nodeInfo.getServers()) {
						String key = new StringBuilder().append(rn.nodeInfo.selfId).append(",").append(es.getId())
								.toString();
						// Keys have the form childNodeId,serverId, matching what getNodeIdFromKey
						// splits.
						if (!hearTime.containsKey(key)) {
							//封装数据
							StateInfo st = new StateInfo();
							try {
								//搜索system_monitor_data 当前节点是否存在未处理的告警数据，如果存在标记为异常，不存在标记为正常
								List<Map<String, Object>> l = SystemJdbcTemplate.findList("select 1 from system_monitor_data where source = ? and node_id = ? and moni_object_id = ? and monitor_type = ? and mng_node_id = ?", new Object[]{es.getId(), rn.nodeInfo.selfId, conf.getObject_id(), MoniObjects.NODE_STATE.getValue(), rn.nodeInfo.mngNodeId});
								// Any existing NODE_STATE row for this server means an earlier
								// alert is still on record, so the server starts as OffLine.
								if( l != null && l.size() > 0 ) {
									st.setStat(AbstractMoniTask.NodeState.OffLine.getState());
								} else
									st.setStat(AbstractMoniTask.NodeState.Online.getState());
							} catch (Exception e) {
								logger.error("select 1 from system_monitor_data where source = ? and node_id = ? and moni_object_id = ? and monitor_type = ? and mng_node_id = ?", new Object[]{es.getId(), rn.nodeInfo.selfId, conf.getObject_id(), MoniObjects.NODE_STATE.getValue(), rn.nodeInfo.mngNodeId});
								logger.error("error:",e );
							}
							// If the query failed, the state is stored with its default stat,
							// which matches neither Online nor OffLine transitions in run() only
							// if the default differs from both.
							st.setMngNodeId(rn.nodeInfo.mngNodeId);
							nodeStateMap.put(key, st);
							HearBeatInfo info = new HearBeatInfo();
							info.setNodeId(rn.nodeInfo.selfId);
							info.setNodeName(rn.nodeInfo.getSelfName());
							info.setServerId(es.getId());
							info.setServerName(es.getName());
							// A newly registered server gets the full timeout from now before it
							// can be judged offline.
							info.setCurrent(System.currentTimeMillis());
							info.setMngNodeId(rn.nodeInfo.mngNodeId);
							info.setObjectconfId(conf.getId());
							info.setObjectId(conf.getObject_id());
							hearTime.put(key, info);
						} else {
							// For known servers the state is re-read from the database every
							// round, so alerts cleared elsewhere are picked up; a missing
							// StateInfo is recreated.
							try {
								List<Map<String, Object>> l = SystemJdbcTemplate.findList("select 1 from system_monitor_data where source = ? and node_id = ? and moni_object_id = ? and monitor_type = ? and mng_node_id = ?", new Object[]{es.getId(), rn.nodeInfo.selfId, conf.getObject_id(), MoniObjects.NODE_STATE.getValue(), rn.nodeInfo.mngNodeId});
								StateInfo st = nodeStateMap.get(key);
								if (st == null){
									st = new StateInfo();
									st.setMngNodeId(rn.nodeInfo.mngNodeId);
									nodeStateMap.put(key, st);
								}
							
								if( l != null && l.size() > 0 ) {
									st.setStat(AbstractMoniTask.NodeState.OffLine.getState());
								} else
									st.setStat(AbstractMoniTask.NodeState.Online.getState());
							} catch (Exception e) {
								logger.error("select 1 from system_monitor_data where source = ? and node_id = ? and moni_object_id = ? and monitor_type = ? and mng_node_id = ?", new Object[]{es.getId(), rn, conf.getObject_id(), MoniObjects.NODE_STATE.getValue(), rn.nodeInfo.mngNodeId});
								logger.error("error:",e );
							}
						}
					}

				}
	}
	
	/**
	 * 功能简述：发消息通知父节点更新节点告警记录
	 * @param state
	 * @param opType
	 * @throws Exception
	 */
	public static void notifyParent(MoniObjectState state, final String opType) throws Exception {
 		// Looks up this node's parent in the management route tree.
 		final RouteNode parent = RouteTreeConext.getInstance().getManagerRouteTree().findParentNode(MngAgent.getSysConfiger().getLocalNodeCode());
 		// findParentNode gives an own-management node itself: sending would loop back here
 		if (parent != null && parent.nodeInfo.selfId.equals(MngAgent.getSysConfiger().getLocalNodeCode())) return;
 		// The send runs on a pool thread, so the caller returns at once and send failures are only
 		// printed, never thrown back.
 		CorePool.open().getOtherPool().execute(new Runnable() {
 			@Override
 			public void run() {
 				NIOClient client = null;
 				try {
 					client = NIOContext.getInstance().buildNIOClient(parent.nodeInfo.selfId);
 					ControlRequest req = new ControlRequest();
 					req.setControlCode("bus_sync_hiso");
 					Map<String,Object> prop = new HashMap<String, Object>();
 					prop.put("hisMsg", JsonHelper.toJson(state));
 					prop.put("opType", opType);
 					req.setProperties(prop);
 					client.control(req);
 					req  = null;
 				} catch (Exception e) {
 					e.printStackTrace();
 				}
 			}
 		});
	}

}
