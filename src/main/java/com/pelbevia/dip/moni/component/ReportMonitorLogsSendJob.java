/*
 * Quartz job that reports this node's unsent database and file monitor log rows upstream, then
 * archives what has been sent. Each run first purges history and temp rows older than the
 * configured keep-days. A non-root node then groups unsent rows by manager node and target node,
 * sends them in chunks of 200 through its parent, and marks each chunk sent only after a
 * non-negative response. The root manager node skips sending and just flips the send flags.
 * Finally, rows that are both sent and summarised are copied to history tables and deleted. A send
 * flag on NodeMonitorComponent keeps runs from overlapping.
 */
package com.pelbevia.dip.moni.component;

import com.pelbevia.dip.beans.DataMonitorLog;
import com.pelbevia.dip.beans.FileMonitorLog;
import com.pelbevia.dip.database.SystemJdbcTemplate;
import com.pelbevia.dip.mng.ControlRequest;
import com.pelbevia.dip.mng.ControlResponse;
import com.pelbevia.dip.mng.client.NIOClient;
import com.pelbevia.dip.mng.client.NIOContext;
import com.pelbevia.dip.mng.moni.task.ITask;
import com.pelbevia.dip.mng.server.MngAgent;
import com.pelbevia.dip.report.MoniDataReportUtil;
import com.pelbevia.dip.report.ReportResult;
import com.pelbevia.dip.util.DateUtil;
import com.pelbevia.dip.util.JsonHelper;
import com.pelbevia.router.RouteTreeConext;
import com.pelbevia.router.message.ManagerRouteTree;
import com.pelbevia.router.message.RouteConstants;
import com.pelbevia.router.message.RouteNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both Job and ITask, so the work can start from the Quartz trigger or by calling the
 * no-argument execute directly.
 */
@DisallowConcurrentExecution // 使Job不并发  
public class ReportMonitorLogsSendJob implements Job, ITask {
	private static final Logger logger = LoggerFactory.getLogger(ReportMonitorLogsSendJob.class);
	
	/**
	 * Sets the shared send flag before working and clears it in finally, so a run that throws
	 * still frees the next run; while the flag is set, a trigger only logs and returns.
	 */
	@Override
	public void execute(JobExecutionContext context)throws JobExecutionException {
		if (!NodeMonitorComponent.getInstance().isSendStart()) {
			NodeMonitorComponent.getInstance().setSendStart(true);
			try {
				this.execute();
			} finally {
				NodeMonitorComponent.getInstance().setSendStart(false);
			}
		} else {
			logger.info("the last send monitorData not finished please wait for next time...");
		}		
	}
	/**
	 * Does the actual work; the send flag is not checked here, only by the Quartz entry point.
	 */
	@Override
	public void execute() {

		String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();//本节点
		
		ManagerRouteTree tree = RouteTreeConext.getInstance().getManagerRouteTree();
		
		// Returns before any purge or send when no route tree or local node is known, resetting
		// the send flag on the way out.
		if (tree == null) {
			NodeMonitorComponent.getInstance().setSendStart(false);
			logger.warn("this tree is null on node[{}].",localNodeId); 
			return;
		}
		
		RouteNode localNode = tree.findById(localNodeId);
		
		if (localNode == null) {
			NodeMonitorComponent.getInstance().setSendStart(false);
			logger.warn("not find node[{}].",localNodeId); 
			return;
		}
		
		// Only the history and temp tables are purged here; the live log tables are left for
		// reporting.
		delHisData(); // 先删除历史数据再处理
		
		// A type "M" node with no parent is the root manager, which has nobody to report to, so
		// its rows are only marked sent and become eligible for archiving.
		if (localNode.nodeInfo.type.equals("M")) {
			if (StringUtils.isEmpty(localNode.nodeInfo.parentId)) {
				updateSendFlag(); // 根节点上将flag置为1后删除
			} else {
				findReportLogAndExceute(localNode);
			}
		} else {
			findReportLogAndExceute(localNode);
		}
		
		// Only rows with sendFlag 1 and summerFlag 1 are archived, so rows marked sent but not yet
		// summarised stay in the live tables.
		moveAndDelData(); // 将已经发送的数据移动到历史数据表中，并删除之
	}
	
	
	/**
	 * Each update runs on its own pooled connection, so a failure in the database-log update is
	 * logged and the file-log update still runs.
	 */
	private void updateSendFlag() {
		String dbSql = "update data_monitor_log dml set dml.sendFlag = '1' where dml.sendFlag = '0'";
		String fileSql = "update run_moni_file_log rmfl set rmfl.send_flag = '1'  where rmfl.send_flag = '0'";
		Connection conn = null;
		PreparedStatement pst = null;
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			pst = conn.prepareStatement(dbSql);
			pst.execute();
		} catch (Exception se) {
			logger.error("error : ", se);
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, null, conn);
		}
		
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			pst = conn.prepareStatement(fileSql);
			pst.execute();
		} catch (Exception se) {
			logger.error("error : ", se);
		} finally {
			SystemJdbcTemplate.releaseConnection(pst, null, conn);
		}
	}
	// 按管理节点和目标节点分组，逐组上报未发送的数据
	public  void findReportLogAndExceute(RouteNode localNode){
		// One result row per distinct manager/target pair; rows where either id is null are
		// skipped.
		String sql = "select  mngNodeId, toNodeId from data_monitor_log where sendFlag = 0 GROUP BY  mngNodeId, toNodeId";
		try {
			List<Map<String, Object>> list = SystemJdbcTemplate.executeQueryForList(sql);
			if (list != null && list.size() > 0) {
				for(Map<String, Object> m : list) {
					String mngNodeId = m.get("mngNodeId") == null ? null : (String)m.get("mngNodeId");
					String toNodeId = m.get("toNodeId") == null ? null : (String)m.get("toNodeId");
					if (mngNodeId != null && toNodeId != null) {
						// dealWithMoniData decides for each pair whether this node reports it; the
						// pair's rows are loaded and sent only when isReport is true.
						ReportResult rpr = MoniDataReportUtil.dealWithMoniData(toNodeId, mngNodeId, localNode);
						if (rpr.isReport()) {
							reportLogAndExceuteDB(mngNodeId, toNodeId);
						}
					}
				}
			}
		} catch (Exception e) {
			// An error in the database-log pass is logged and the file-log pass below still runs.
			logger.error(new StringBuilder("error:").append(e).toString());
		}
		
		// The alias renames mng_Node_Id to mngNodeId, so the same map keys work for both tables.
		String fsql = "select  mng_Node_Id as mngNodeId, toNodeId from run_moni_file_log where send_Flag = 0 GROUP BY  mng_Node_Id, toNodeId";
		try {
			List<Map<String, Object>> listf = SystemJdbcTemplate.executeQueryForList(fsql);
			if (listf != null && listf.size() > 0) {
				for(Map<String, Object> m : listf) {
					String mngNodeId = m.get("mngNodeId") == null ? null : (String)m.get("mngNodeId");
					String toNodeId = m.get("toNodeId") == null ? null : (String)m.get("toNodeId");
					ReportResult rpr = MoniDataReportUtil.dealWithMoniData(toNodeId, mngNodeId, localNode);
					if (rpr.isReport()) {
						reportLogAndExceuteFile(mngNodeId, toNodeId);
					}
				}
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("error:").append(e).toString());
		}
	}
	// reportLogAndExceuteDB/File -> executeLogReport -> executeLogReportOfSend -> executeBatchUpdateSendStatus
	private void reportLogAndExceuteDB(String mngNodeId, String toNodeId) {
		// Re-selects only this pair's unsent rows; the other list is passed as null, which
		// executeLogReport tolerates.
		String dbSql = "select * from data_monitor_log dml where dml.sendFlag = 0 and mngNodeId = ? and toNodeId = ? ";
		List<DataMonitorLog> dataMonitorLogs = SystemJdbcTemplate.findDataMonitorLogList(dbSql, mngNodeId, toNodeId);
		logger.debug(new StringBuilder("dataMonitorLogs size:").append(dataMonitorLogs.size()).toString());
		executeLogReport(dataMonitorLogs, null, mngNodeId, toNodeId);
	}
	private void reportLogAndExceuteFile(String mngNodeId, String toNodeId) {
		String fileSql = "select * from run_moni_file_log rmfl where rmfl.send_flag = 0 and mng_node_id = ? and toNodeId = ? ";
		List<FileMonitorLog> fileMonitorLogs = SystemJdbcTemplate.findFileMonitorLogList(fileSql, mngNodeId, toNodeId);
		logger.debug(new StringBuilder("fileMonitorLogs size:").append(fileMonitorLogs.size()).toString());
		executeLogReport(null, fileMonitorLogs, mngNodeId, toNodeId);
	}
	
	/**
	 * 执行数据上报
	 * 200条
	 * */
	public void executeLogReport(List<DataMonitorLog> dataMonitorLogs, List<FileMonitorLog> fileMonitorLogs,String mngNodeId,String toNodeId) {
		List<DataMonitorLog> dbList = new ArrayList<DataMonitorLog>();
		//数据库统计
		int sendNum = 200; // 发送包含的数据条数
		if (dataMonitorLogs != null && dataMonitorLogs.size() > 0) {
			int i = 0;
			for (DataMonitorLog dml : dataMonitorLogs) {
				dbList.add(dml); // 凑了200条数据一起发送
				i++;
				if (i == sendNum) { // 大于200条数据时要先发200条
					executeLogReportOfSend(dbList, new ArrayList<FileMonitorLog>(), mngNodeId, toNodeId);
					// The list can be cleared and reused because the JSON serialisation and the
					// flag update in executeLogReportOfSend finish before it returns.
					dbList.clear();
					i = 0;
				}
			}
		}
		
		List<FileMonitorLog> fmlList = new ArrayList<FileMonitorLog>(); 
		//文件统计
		if (fileMonitorLogs != null && fileMonitorLogs.size() > 0) {
			int j = 0;
			for (FileMonitorLog fml : fileMonitorLogs) {
				fmlList.add(fml); // 凑了200条数据一起发送
				j++;
				if (j == sendNum) { // 大于200条数据时要先发200条
					executeLogReportOfSend(new ArrayList<DataMonitorLog>(), fmlList, mngNodeId, toNodeId);
					fmlList.clear();
					j = 0;
				}
			}
		}
		// When the counts are exact multiples of 200, both leftovers are empty and no extra
		// message goes out; 400 database rows give exactly two sends.
		if ( (dbList != null && dbList.size() > 0) || (fmlList != null && fmlList.size() > 0) ) {
			executeLogReportOfSend(dbList, fmlList, mngNodeId, toNodeId);
		}
		
	}
	
	/**
	 * Builds a monitor_log_report_flag control request carrying both lists as JSON strings plus
	 * the manager node id, and sends it along the REPORT route from this node to toNodeId.
	 */
	private void executeLogReportOfSend(List<DataMonitorLog> dataMonitorLogs, List<FileMonitorLog> fileMonitorLogs, String mngNodeId, String toNodeId) {
		
		NIOClient nc = null;
		
		try{
			String localNodeId = MngAgent.getSysConfiger().getLocalNodeCode();
			ManagerRouteTree managerRouteTree = RouteTreeConext.getInstance().getManagerRouteTree();
			if (managerRouteTree == null) {
				logger.info("The ManagerRouteTree is null!");
				return;
			}
			
			RouteNode locaNode = managerRouteTree.findById(localNodeId);
			
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("dbLogList", JsonHelper.toJson(dataMonitorLogs));
			map.put("fileLogList", JsonHelper.toJson(fileMonitorLogs));
			map.put("mngNodeId", mngNodeId);
			ControlRequest req = new ControlRequest();
			req.setControlCode("monitor_log_report_flag");
			req.setFromNode(localNodeId);
			req.setToNode(toNodeId);
			req.setDataMngNodeId(mngNodeId);
			
			String routePath = managerRouteTree.findManagerRoutePath(localNodeId, toNodeId, RouteConstants.REPORT);
			req.setRoutePath(routePath);
			req.addAll(map);
			// The client connects to this node's parent, not to toNodeId; the route path set on
			// the request carries the final target.
			nc = NIOContext.getInstance().buildNIOClient(locaNode.nodeInfo.parentId);
			
			ControlResponse res = nc.control(req);
			logger.debug(new StringBuilder("ReportMonitorLogsSendJob report is completed,responseContext:").append(res.getResposneContent()).toString());
			
			// A non-negative response code counts as accepted; otherwise, or on any exception, the
			// rows keep sendFlag 0 and are picked up again on a later run.
			if(res.getResponseCode() >= 0) {
				executeBatchUpdateSendStatus(dataMonitorLogs, fileMonitorLogs);
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("send mng runmonilog faild:").append(e).toString());
		}
	}
	
	/**
	 * 更新此次发送数据库的状态
	 * */
	private void executeBatchUpdateSendStatus(List<DataMonitorLog> dataMonitorLogs, List<FileMonitorLog> fileMonitorLogs) {
			Connection conn = null;
			PreparedStatement pst = null;
			if (dataMonitorLogs != null && dataMonitorLogs.size() > 0) {
				try {
					conn = SystemJdbcTemplate.getConnfromPool();
					String sql = "update data_monitor_log dml set dml.sendFlag = 1 where dml.dbid = ? ";
					pst = conn.prepareStatement(sql);
					for (DataMonitorLog dml : dataMonitorLogs) {
						pst.setObject(1, dml.getDbid());
						pst.addBatch();
					}
					pst.executeBatch();
				} catch (Exception se) {
					logger.error("error : ", se);
				} finally {
					SystemJdbcTemplate.releaseConnection(pst, null, conn);
				}
			}
			
			if (fileMonitorLogs != null && fileMonitorLogs.size() > 0) {
				try {
					conn = SystemJdbcTemplate.getConnfromPool();
					String sql = "update run_moni_file_log dfl set dfl.send_flag = 1 where dfl.dbid = ? ";
					pst = conn.prepareStatement(sql);
					for (FileMonitorLog fml : fileMonitorLogs) {
						pst.setObject(1, fml.getDbid());
						pst.addBatch();
					}
					pst.executeBatch();
				} catch (Exception se) {
					logger.error("error : ", se);
				} finally {
					SystemJdbcTemplate.releaseConnection(pst, null, conn);
				}
			}
		
	}

	/**
	 * The history tables are filled with select *, so each history table needs the same column
	 * layout as its live table.
	 */
	private void moveAndDelData() {
		String dbSql = "select dbid from data_monitor_log where sendFlag = 1 and summerFlag = 1";
		String moveSql = "insert into data_monitor_log_his select * from data_monitor_log where dbid = ?";
		String delSql = "delete from data_monitor_log where dbid = ?";
		moveAndDel(dbSql, moveSql, delSql);
		
		String fileSql = "select dbid from run_moni_file_log fml where fml.send_flag = 1 and fml.summer_flag = 1";
		String movefSql = "insert into run_moni_file_log_his select * from run_moni_file_log where dbid = ?";
		String delfSql = "delete from run_moni_file_log where dbid = ?";
		moveAndDel(fileSql, movefSql, delfSql);
	}
	/**
	 * Selects ids with the optional bound values, then batches an optional copy and a delete per
	 * id in a manual transaction, committing every 1000 ids. Example: 2500 ids commit at 1000 and
	 * 2000, then the last 500 after the loop. On error, the rollback undoes only the chunk not yet
	 * committed.
	 */
	private void moveAndDel(String dbSql, String moveSql, String delSql, Object... values) {
		Connection conn = null;
    	PreparedStatement pst = null;
    	PreparedStatement movePst = null;
    	PreparedStatement delPst = null;
    	ResultSet rs = null;
		try {
			conn = SystemJdbcTemplate.getConnfromPool();
			// Autocommit is off so that the copy and the delete of a chunk commit together.
			conn.setAutoCommit(false);
			pst = conn.prepareStatement(dbSql);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					pst.setObject(i+1, values[i]);
				}
			}
			// A blank moveSql means delete only, which is how delHisData uses this method.
			if (StringUtils.isNotBlank(moveSql)) {
				movePst = conn.prepareStatement(moveSql);
			}
			delPst = conn.prepareStatement(delSql);
			rs = pst.executeQuery();
			int i = 0;
			while (rs.next()) {
				String dbid = rs.getString("dbid");
				if (StringUtils.isNotBlank(moveSql)) {
					movePst.setObject(1, dbid);
					movePst.addBatch();
				}
				delPst.setObject(1, dbid);
				delPst.addBatch();
				i++;
				if (i%1000 == 0) {
					if (StringUtils.isNotBlank(moveSql)) {
						movePst.executeBatch();
						movePst.clearParameters();
						movePst.clearBatch();
					}
	
					delPst.executeBatch();
					delPst.clearParameters();
					delPst.clearBatch();
					conn.commit();
					i=0;
				}
			}
			// Flushes the final partial chunk; when the count is an exact multiple of 1000, i is 0
			// here and nothing more runs.
			if (i > 0) {
				if (StringUtils.isNotBlank(moveSql)) {
					movePst.executeBatch();
					movePst.clearParameters();
					movePst.clearBatch();
				}
				delPst.executeBatch();
				delPst.clearParameters();
				delPst.clearBatch();
				conn.commit();
			}
			// Autocommit is restored before the connection is closed.
			conn.setAutoCommit(true);
		} catch (Exception e) {
			logger.error("error : ", e);
			if (conn != null) {
				try {
					conn.rollback(); // 如果遇到异常,回滚事物
				} catch (SQLException se) {
					logger.error("data monitor rollback error : ", se);
				}
			}
		} finally {
			try { if (rs != null) rs.close(); } catch (Throwable t) { logger.error("error :", t);}
			try { if (pst != null) pst.close(); } catch (Throwable t) { logger.error("error :", t);}
			try { if (movePst != null) movePst.close(); } catch (Throwable t) { logger.error("error :", t);}
			try { if (delPst != null) delPst.close(); } catch (Throwable t) { logger.error("error :", t);}
			try { if (conn != null) conn.close(); } catch (Throwable t) { logger.error("error :", t);}
		}
	}
	
	/**
	 * Computes one cutoff date from the keep-days setting through DateUtil and passes it as epoch
	 * milliseconds to compare with queryBatchTime, so with 7 days only rows whose batch time is
	 * before the cutoff, about a week back, are deleted.
	 */
	private void delHisData() {
		int keepTime = MngAgent.getSysConfiger().getRunMoniLogKeepDays();
		Date date = DateUtil.parseDate(DateUtil.getDateByTime(DateUtil.addAnyDay(new Date(), -keepTime).getTime()), 0);
		String sqld = "select dbid from data_monitor_log_his where queryBatchTime < ? ";
		String deldSql = "delete from data_monitor_log_his where dbid = ?";
		moveAndDel(sqld, null, deldSql, date.getTime());
		logger.debug("deleted successfully before [{}] days of data. table[data_monitor_log_his]",keepTime);
		
		String sqlf = "select dbid from run_moni_file_log_his where queryBatchTime < ? ";
		String delfSql = "delete from run_moni_file_log_his where dbid = ?";
		moveAndDel(sqlf, null, delfSql, date.getTime());
		logger.debug("deleted successfully before [{}] days of data. table[run_moni_file_log_his]",keepTime);
		
		// The temp tables are purged with the same cutoff, and their rows are deleted without
		// being copied anywhere.
		String sqlt = "select dbid from run_moni_log_temp where queryBatchTime < ? ";
		String deltSql = "delete from run_moni_log_temp where dbid = ?";
		moveAndDel(sqlt, null, deltSql, date.getTime());
		logger.debug("deleted successfully before [{}] days of data. table[run_moni_log_temp]",keepTime);
		
		String sqlft = "select dbid from run_moni_file_log_temp where queryBatchTime < ? ";
		String delftSql = "delete from run_moni_file_log_temp where dbid = ?";
		moveAndDel(sqlft, null, delftSql, date.getTime());
		logger.debug("deleted successfully before [{}] days of data. table[run_moni_file_log_temp]",keepTime);
	}

}
