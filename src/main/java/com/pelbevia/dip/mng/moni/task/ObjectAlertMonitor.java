/*
 * Sends alert notifications for monitoring history rows not yet sent, then marks them sent and
 * keeps the current-state table in step. Each run opens one CommonDao that all helpers share and
 * reads unsent rows from moni_object_state_his in alert_time order. Each row's state is compared
 * with the matching moni_object_state row. When the state differs, every active moni_rep_type
 * entry gets a reflectively created IAlerter, which is initialized with that entry's configuration
 * and then handed the monitor configuration and the row. Afterwards the row is flagged and, except
 * for business-flow objects, its current-state row is replaced.
 */
package com.pelbevia.dip.mng.moni.task;

import com.pelbevia.dip.beans.MoniObjectConf;
import com.pelbevia.dip.beans.MoniObjectState;
import com.pelbevia.dip.beans.MoniRepType;
import com.pelbevia.dip.mng.db.CommonDao;
import com.pelbevia.dip.mng.moni.MoniObjects;
import com.pelbevia.dip.mng.moni.alert.IAlerter;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * No instance fields are kept, so each process call works only with its own local DAO.
 */
public class ObjectAlertMonitor implements ITask, Job {

	private static Logger logger = Logger.getLogger(ObjectAlertMonitor.class);

	/**
	 * Configuration id used when a row's own moni_object_conf_id has no matching moni_object_conf
	 * row.
	 */
	private static final String DEFAULT_MONI_OBJECT_CONF_ID = "ALL";

	/**
	 * Setting snd_flag to 1 keeps the row out of the next run's snd_flag=0 query.
	 */
	private void updateFlag(CommonDao dao, String id) throws SQLException {
		dao.update(
				"update moni_object_state_his set snd_flag = 1, update_time = ?, update_user = 'System' where id = ?",
				new Object[] { new Date(), id });
	}

	/**
	 * SQL "= ?" never matches NULL, so a null sub-object needs "is null"; keyParams must agree and
	 * then supplies two parameters instead of three.
	 */
	private static String subObjectCond(MoniObjectState ostat) {
		return ostat.getSub_object() == null ? "sub_object is null" : "sub_object = ?";
	}

	private static Object[] keyParams(MoniObjectState ostat) {
		return ostat.getSub_object() == null
				? new Object[] { ostat.getLogic_node_id(), ostat.getObject_id() }
				: new Object[] { ostat.getLogic_node_id(), ostat.getObject_id(),
						ostat.getSub_object() };
	}

	private MoniObjectState queryCurrentState(CommonDao dao,
			MoniObjectState ostat) throws SQLException {
		return dao.queryBean(
				MoniObjectState.class,
				"select * from moni_object_state where logic_node_id = ? and object_id = ? and "
						+ subObjectCond(ostat),
				keyParams(ostat));
	}

	/**
	 * 更新当前状态表：先删除该对象的旧记录，状态大于0时再插入新记录
	 */
	private void updateCurrentState(CommonDao dao, MoniObjectState ostat)
			throws SQLException {
		dao.update(
				"delete from moni_object_state where logic_node_id = ? and object_id = ? and "
						+ subObjectCond(ostat),
				keyParams(ostat));
		// A state of 0 or below leaves no current row, so the next positive state for that key
		// counts as a change from nothing.
		if (ostat.getState() > 0) {
			String sql = "insert into moni_object_state"
					+ "(id,logic_node_id,object_id,sub_object,alert_type,alert_content,alert_time,"
					+ "current_val,max_val,state,percent,moni_object_conf_id,snd_flag,update_user,update_time)"
					+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			dao.update(sql, new Object[] { ostat.getId(),
					ostat.getLogic_node_id(), ostat.getObject_id(),
					ostat.getSub_object(), ostat.getAlert_type(),
					ostat.getAlert_content(), ostat.getAlert_time(),
					ostat.getCurrent_val(), ostat.getMax_val(),
					ostat.getState(), ostat.getPercent(),
					ostat.getMoni_object_conf_id(), ostat.getSnd_flag(),
					ostat.getUpdate_user(), ostat.getUpdate_time() });
		}
	}

	private MoniObjectConf qryMoniObjectConf(CommonDao dao, String confId)
			throws SQLException {
		return dao.queryBean(MoniObjectConf.class,
				"select * from moni_object_conf where id = ?",
				new Object[] { confId });
	}

	/**
	 * 查询尚未发送的历史状态
	 */
	private List<MoniObjectState> queryMoniObjectStates(CommonDao dao)
			throws SQLException {
		return dao.queryBeans(MoniObjectState.class,
				"select * from moni_object_state_his where snd_flag=0 order by alert_time",
				new Object[0]);
	}

	/**
	 * 查询已定义的需要发送消息的报警格式及方式
	 */
	private List<MoniRepType> qryActiveReportTypes(CommonDao dao)
			throws SQLException {
		return dao.queryBeans(MoniRepType.class,
				"select * from moni_rep_type where active=1 and record_state = 1",
				new Object[0]);
	}

	private void process() {
		CommonDao dao = null;
		try {
			dao = new CommonDao();
			MoniObjectConf mac = null;
			// The alert_time order matters because each row's change check reads the current-state
			// table written by earlier rows. For example, states 2 then 0 for one object produce
			// two alerts, and the second is compared against the 2 just stored.
			List<MoniObjectState> states = queryMoniObjectStates(dao);
			if (states != null && !states.isEmpty()) {
				List<MoniRepType> reptypes = qryActiveReportTypes(dao);
				for (MoniObjectState state : states) {
					if (logger.isDebugEnabled())
						logger.debug("Process MoniObjectState id = "
								+ state.getId());
					try {
						mac = qryMoniObjectConf(dao,
								state.getMoni_object_conf_id());
						// Falls back to the shared default configuration when the row's own id
						// finds nothing.
						if (mac == null)
							mac = qryMoniObjectConf(dao,
									DEFAULT_MONI_OBJECT_CONF_ID);
						// With no current row, only a positive state alerts; with a current row,
						// any different state alerts, including a drop to 0.
						MoniObjectState prevState = queryCurrentState(dao,
								state);
						// 状态发生变化时才发送告警
						if ((prevState == null && state.getState() > 0)
								|| (prevState != null && prevState.getState() != state
										.getState()))
							for (MoniRepType reptype : reptypes) {
								// Each report type has its own try, so one failing alerter blocks
								// neither the others nor the flag update.
								try {
									String clz = reptype.getReport_class();
									// A new alerter is built for each row and report type from the
									// class name stored in moni_rep_type. The class needs a public
									// no-arg constructor and must implement IAlerter; otherwise
									// the exception is logged below.
									IAlerter alerter = (IAlerter) (Class
											.forName(clz).newInstance());
									alerter.initialize(reptype.getReport_conf());
									alerter.alert(mac, state);
								} catch (Exception e) {
									logger.error(
											"Error when send alert message,", e);
								}
							}

						// Flagging follows alerting whether or not any alerter succeeded. If this
						// update throws, the current-state update is skipped and the row is read
						// again next run.
						updateFlag(dao, state.getId());
						// Business-flow rows are flagged but never written to the current-state
						// table here, so their change check uses whatever row that table already
						// holds.
						if (!state.getObject_id().equals(
								MoniObjects.BUSINESS_FLOW.toString())) {
							// 更新当前状态表
							updateCurrentState(dao, state);
						}
					} catch (Exception e) {
						logger.error("Process MoniObjectState error", e);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Process MoniObjectState error", e);
		} finally {
			// The DAO is closed only here, after the whole batch, because every helper above uses
			// it.
			if (dao != null) {
				try {
					dao.close();
				} catch (SQLException e) {
					logger.error("Close dao error", e);
				}
			}
		}
	}

	@Override
	public void execute() {
		process();
	}

	/**
	 * Quartz entry point; it ignores the context and runs the same sweep as execute().
	 */
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		execute();
	}

}
