/*
 * Runs one alarm cycle. It loads the active alarm configurations for the local node and refreshes
 * the shared works in AlarmWorkCenter. It then feeds each unsent monitor record to those works,
 * sends whatever is due, and finally marks those records as sent. The Quartz entry runs the cycle
 * only when the local node appears in the manager route tree with type "M"; the ITask entry runs
 * it with no check. The annotation stops Quartz from running two executions of this job definition
 * at once, which matters because AlarmWorkCenter keeps its state in one static HashMap.
 */
package com.pelbevia.sms;

import com.pelbevia.dip.beans.AlarmConf;
import com.pelbevia.dip.database.QueryCallback;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.moni.task.ITask;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class AlarmJob implements ITask, Job {
	private static Logger logger = LoggerFactory.getLogger(AlarmJob.class);

	@Override
	public void execute() {
		alarmWork();
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
		// The tree or node may not be available yet; returning quietly leaves the next trigger to
		// try again.
		if(tree == null){
			logger.warn("this tree is null on node[{}].", localNodeId);
			return;
		}
		RouteNode node = tree.findById(localNodeId);
		if(node == null){
			logger.warn("not find node[{}].", localNodeId);
			return;
		}
		// Constant-first equals keeps a null type from throwing; any type other than "M" skips the
		// cycle.
		if("M".equals(node.nodeInfo.type)){
			execute();
		}
	}
	/**
	 * 告警检测平台
	 */
	private void alarmWork() {
		logger.debug("start alarm work.");
		// 获取告警检测节点
		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
		// If the query fails, this run stops here, so every existing work keeps its pending
		// contents.
		List<AlarmConf> alarmConfs = new ArrayList<AlarmConf>();
		try {
			alarmConfs = findAlarmConfList(localNodeId);
		} catch (Exception e) {
			logger.error("jdbc query alarmConf error!", e);
			return;
		}
		logger.debug("deal alarm conf " + alarmConfs.size());
		// Refreshing before the records are dealt means confs added this run already receive this
		// run's records, and dropped confs receive none.
		AlarmWorkCenter.refreshWorks(alarmConfs);
		// The join returns a record once per active conf on its logic node, so with two such confs
		// the same map is dealt twice; each work's Set drops the repeated text, and the id is
		// simply added twice.
		String moniSQL = "SELECT s.id, a.logic_node_id, n.NAME, s.monitor_type, s.error_msg, s.monitor_context, s.moni_object_id, s.op_time FROM system_monitor_data s, logic_node n, "
				+ "alarm_conf a WHERE a.active_ = 1  AND a.center_node_id =?"
				+ " AND a.logic_node_id = n.id AND s.node_id = n.id AND s.sendFlag = 0";
		List<Map<String, Object>> errorList = SystemJdbcTemplate.executeQueryForList(moniSQL, localNodeId);
		List<String> ids = new ArrayList<String>();
		logger.debug("deal new alarm " + errorList.size());
		for (Iterator<Map<String, Object>> iterator = errorList.iterator(); iterator.hasNext();) {
			Map<String, Object> map = iterator.next();
			AlarmWorkCenter.dealErrorInfo(map);
			// ids用于更新monitordata的sendFlag
			ids.add((String) map.get("id"));
		}
		AlarmWorkCenter.sendAlarm();
		// Records are marked sent after sendAlarm whether or not a send succeeded; their texts
		// stay in the works' contents for the next interval.
		updateErrors(ids);
		logger.debug("end alarm work");
	}

	/**
	 * Returns the active confs for the given center node. A SQL error inside the callback is logged
	 * and thrown, so no partial list is returned.
	 */
	private List<AlarmConf> findAlarmConfList(String id) throws Exception {
		String alarmConfSql = "select * from alarm_conf where active_=1 and center_node_id=?";
		List<AlarmConf> alarmConfs = SystemJdbcTemplate.executeSqlQuery(alarmConfSql, new Object[]{id}, new QueryCallback<List<AlarmConf>>(){
			@Override
			public List<AlarmConf> callback(String alarmConfSql, Object[] values, Connection conn) {
				List<AlarmConf> list = new ArrayList<AlarmConf>();
				PreparedStatement pst = null;
				ResultSet rs=null;
				try {
					
					pst = conn.prepareStatement(alarmConfSql);
					// Binds each value to the matching "?" in order, using JDBC's 1-based
					// parameter index.
					for (int i = 0; i < values.length; i++) {
						pst.setObject(i + 1, values[i]);
					}
					rs = pst.executeQuery();
					while (rs.next()) {
						AlarmConf conf = new AlarmConf();
						conf.setId(rs.getString("id"));
						conf.setName(rs.getString("name"));
						conf.setPopOrUrl(rs.getString("pop_or_url"));
						conf.setPort(rs.getString("port"));
						conf.setFormEmail(rs.getString("form_email"));
						conf.setAccount(rs.getString("account"));
						conf.setPwd(rs.getString("pwd"));
						conf.setToEmailOrPhone(rs.getString("to_email_or_phone"));
						conf.setmCode(rs.getString("m_code"));
						conf.setSysName(rs.getString("sys_name"));
						conf.setConfType(rs.getString("conf_type"));
						conf.setLogicNodeId(rs.getString("logic_node_id"));
						conf.setCenterNodeId(rs.getString("center_node_id"));
						conf.setMoniObjType(rs.getString("moni_obj_type"));
						conf.setUserName(rs.getString("user_name"));
						// getDate yields a date without its time part.
						conf.setUpdateTime(rs.getDate("update_time"));
						// getInt returns 0 for SQL NULL, so such a conf has a zero interval and is
						// due on every run.
						conf.setIntervalTime(rs.getInt("interval_time"));
						conf.setActive(rs.getInt("active_"));
						list.add(conf);
					}
				} catch (Exception e) {
					logger.error("error executeQuery : ", e);
					// Wrapped because callback cannot declare checked exceptions;
					// findAlarmConfList's caller catches it and ends the run.
					throw new RuntimeException(e);
				} finally {
					// Statement, result set and connection are released on both the success and
					// the failure path.
					SystemJdbcTemplate.releaseConnection(pst, rs, conn);
				}
				return list;
			}
			
		});
		return alarmConfs;
	}

	/**
	 * 将已处理的监控数据标记为已发送
	 * @param ids list
	 */
	private void updateErrors(List<String> ids) {
		String[] noParmaSqls = new String[ids.size()];
		for (int i=0;i<ids.size();i++) {
			// One statement per id, all sent as one batch.
			noParmaSqls[i] = "update system_monitor_data set sendFlag=1 where id='" + ids.get(i) + "'";
		}
		SystemJdbcTemplate.executeSqlBatch(noParmaSqls);
	}
}
