/*
 * Keeps the active rows of logic_node (record_state = 1) in a single shared instance, keyed by
 * node id, together with the ids of the local node's direct children. Data loads on demand when a
 * lookup misses or the map is empty, and on a fixed schedule through a Quartz RefreshJob that init
 * registers. A reload queries through a new CommonDao, builds a new map and swaps the volatile
 * reference, so readers see either the old map or the new one. setSysConfig must run before any
 * load or init.
 */
package com.pelbevia.dip.mng.db.cache;

import com.pelbevia.dip.beans.LogicNode;
import com.pelbevia.dip.mng.conf.ConfigKeys;
import com.pelbevia.dip.mng.conf.SysConfiger;
import com.pelbevia.dip.mng.db.CommonDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class DBCache implements IExt {
	private static Logger logger = Logger.getLogger(DBCache.class);
	private static final String sql_LogicNode = "select * from logic_node where record_state = 1 ";
	public static final String DEF_JOB_GROUP = "CACHE";
	public static final String DEF_TRIGGER_GROUP = "CACHE";
	private static DBCache instance = new DBCache();
	private SysConfiger sysConfig = null;
	private volatile Map<String, LogicNode> logicNodes = new Hashtable<String, LogicNode>();
	private List<String> childrenNodeIds = new ArrayList<String>();
	private Scheduler scheduler = null;
	// 控制刷新期间findChildrenNodeIds方法不从数据库重新查询数据
	private boolean refreshing = false;

	private DBCache() {
		super();
	}

	public LogicNode getLocalNode() {
		return this.getLogicNode(sysConfig.getLocalNodeCode());
	}

	public LogicNode getLogicNode(String id) {
		LogicNode node = logicNodes.get(id);
		// A miss reloads the whole table, so each lookup of an unknown id costs a query; null
		// comes back if the id is still absent.
		if (node == null) {
			refreshLogicNodes();
			node = logicNodes.get(id);
		}
		return node;
	}

	public List<String> findChildrenNodeIds(String nodeId) {
		if (nodeId == null) {
			return null;
		}
		// While refreshing, an empty new list must not trigger another load:
		// refreshLogicNodes(list) calls this method, which would otherwise query, call
		// refreshLogicNodes(list) again and recurse while the table stays empty.
		if (!refreshing && (logicNodes == null || logicNodes.isEmpty())) {
			refreshLogicNodes();
		}
		@SuppressWarnings("unchecked")
		Map<String, LogicNode> current = logicNodes;
		Set<String> ids = current.keySet();
		List<String> children = new ArrayList<String>();
		for (String id : ids) {
			LogicNode node = current.get(id);
			// Direct children only: with A, B (parent A) and C (parent B), the result for A is
			// [B]; order follows Hashtable iteration.
			if (nodeId.equals(node.getParent_node_id())) {
				children.add(id);
			}
		}
		return children;
	}

	public static DBCache getInstance() {
		return instance;
	}

	@Override
	public void setSysConfig(SysConfiger sysConfig) {
		this.sysConfig = sysConfig;
	}

	public void refreshLogicNodes(List<LogicNode> nodes) {
		this.refreshing = true;
		Map<String, LogicNode> newNodes = new Hashtable<String, LogicNode>();
		for (LogicNode node : nodes) {
			// Hashtable rejects a null id; for duplicate ids the later node wins.
			newNodes.put(node.getId(), node);
		}
		logicNodes = newNodes;
		this.childrenNodeIds = findChildrenNodeIds(sysConfig
				.getLocalNodeCode());
		if (logger.isDebugEnabled()) {
			logger.debug(childrenNodeIds.size() + " Children of "
					+ sysConfig.getLocalNodeCode());
		}
		this.refreshing = false;
	}

	public Map<String, LogicNode> getLogicNodes() {
		if (logicNodes == null || logicNodes.isEmpty()) {
			refreshLogicNodes();
		}
		return logicNodes;
	}

	public List<String> getChildrenNodeIds() {
		if (logicNodes == null || logicNodes.isEmpty()) {
			refreshLogicNodes();
		}
		return childrenNodeIds;
	}

	@Override
	public void init() throws SchedulerException {
		scheduler = StdSchedulerFactory.getDefaultScheduler();

		String jobName = "RefreashCache", triggerName = "RefreashCache";

		JobDetail job = JobBuilder.newJob(RefreshJob.class)
				.withIdentity(jobName, DEF_JOB_GROUP).build();

		// Seconds between runs, 60 when unset; startNow makes the first refresh run at once.
		int interval = sysConfig.getInt(
				ConfigKeys.local_refresh_interval.getKey(), 60);
		Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(triggerName, DEF_TRIGGER_GROUP)
				.startNow()
				.withSchedule(
						SimpleScheduleBuilder.simpleSchedule()
								.withIntervalInSeconds(interval)
								.repeatForever()).build();

		scheduler.scheduleJob(job, trigger);
		scheduler.start();
	}

	@Override
	public void cleanUp() throws SchedulerException {
		// Needs init to have run first, otherwise scheduler is null.
		scheduler.shutdown();
	}

	/**
	 * 读取逻辑节点的配置信息
	 */
	public void refreshLogicNodes() {
		CommonDao dao = null;
		List<LogicNode> nodes = null;
		try {
			dao = new CommonDao();
			nodes = dao.queryBeans(LogicNode.class,
					sql_LogicNode, new Object[] {});
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Query LogicalNodes num is ").append(nodes.size()).toString());
				for (LogicNode logicalNode : nodes) {
					logger.debug(new StringBuilder(" LogicNode is ").append(logicalNode.getId()).toString());
				}
			}
			this.refreshLogicNodes(nodes);

		} catch (Exception e) {
			// On failure the previous map and children list stay in place.
			logger.error("Refresh LogicNodes failed,", e);
		} finally {
			if (dao != null) {
				try {
					dao.close();
				} catch (SQLException e) {
				}
			}
		}
	}

}
